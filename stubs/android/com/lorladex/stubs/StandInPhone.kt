/*
 * Stand-in for the phone: a Ulefone Armor walkie-talkie model is a device and is not rebuilt here.
 * This is the Robolectric set-up that the tests and the README's start command share: make and
 * model, Prize Interphone installed with a launch activity, the accessibility service enabled as a
 * user would in Settings, the location permission and a fix, PTT broadcasts and media audio on
 * demand; as choices, an unsupported phone or a later launch with a saved identity. It hosts
 * Prize Interphone's stand-in (PrizeInterphoneStandIn): running since the phone started, unless
 * told otherwise, and brought to the front whenever the app starts its launch intent.
 */
package com.lorladex.stubs

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.lorladex.app.monitor.ChannelStore
import com.lorladex.app.monitor.InterphoneChannelService
import kotlinx.coroutines.flow.MutableStateFlow
import java.lang.reflect.Modifier
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

class StandInPhone(
    private val supported: Boolean = true,
    private val accessibilityEnabled: Boolean = true,
    /** Null for a phone with location turned off. */
    private val location: Pair<Double, Double>? = UK,
    private val locationPermission: Boolean = true,
    /** A callsign and DMR ID saved by an earlier launch; null makes this the app's first launch. */
    private val savedIdentity: Pair<String, Int>? = null,
    /** False for a phone just switched on: Prize Interphone has not been started yet. */
    private val interphoneRunning: Boolean = true,
) : ExternalResource() {

    val app: Application get() = ApplicationProvider.getApplicationContext()

    val interphone = PrizeInterphoneStandIn(deviceId = savedIdentity?.second?.toString().orEmpty())

    /** Activities that the app has started and the phone has not answered itself, oldest first. */
    private val startedActivities = ArrayDeque<Intent>()

    /**
     * Compose's idle checks run Espresso's idling resources, so this is where the phone notices the
     * app starting Prize Interphone and brings it to the front, as Android would.
     */
    private val interphoneLauncher = object : IdlingResource {
        override fun getName() = "Prize Interphone launcher"

        override fun isIdleNow(): Boolean {
            answerStartedActivities()
            return true
        }

        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }

    public override fun before() {
        freshAppProcess()
        if (supported) {
            ShadowBuild.setManufacturer("Ulefone")
            ShadowBuild.setBrand("Ulefone")
            ShadowBuild.setModel("Armor 26 Ultra Walkie-Talkie")
            installInterphone()
        } else {
            ShadowBuild.setManufacturer("Google")
            ShadowBuild.setBrand("google")
            ShadowBuild.setModel("Pixel 8")
        }
        if (locationPermission) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        location?.let { setLocation(it.first, it.second) } ?: locationOff()
        savedIdentity?.let { (callsign, dmrId) ->
            app.getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE).edit()
                .putString("user_callsign", callsign)
                .putInt("user_dmr_id", dmrId)
                .putBoolean("app_has_booted", true)
                .putInt("app_boot_count", 1)
                .commit()
        }
        // The service is connected after the identity is saved, since it loads the saved state.
        if (accessibilityEnabled) enableAccessibilityService()
        // The radio app has been on screen since the phone started, so the service has read it.
        if (supported && interphoneRunning) interphone.launch()
        IdlingRegistry.getInstance().register(interphoneLauncher)
    }

    override fun after() {
        IdlingRegistry.getInstance().unregister(interphoneLauncher)
    }

    /** What a user does in Settings > Accessibility. */
    fun enableAccessibilityService() {
        Settings.Secure.putString(
            app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.lorladex.app/com.lorladex.app.monitor.InterphoneChannelService"
        )
        // Android then binds the service; onServiceConnected is protected, so it is called as the
        // system would.
        val service = Robolectric.setupService(InterphoneChannelService::class.java)
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }
            .invoke(service)
        interphone.service = service
    }

    /** The next activity that the app has started and that is not Prize Interphone, which the phone brings up itself. */
    fun nextStartedActivity(): Intent? {
        answerStartedActivities()
        return startedActivities.removeFirstOrNull()
    }

    private fun answerStartedActivities() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return
            if (intent.component?.packageName == INTERPHONE) interphone.launch() else startedActivities += intent
        }
    }

    fun setLocation(lat: Double, lng: Double) {
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 8f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        manager.simulateLocation(fix)
    }

    /** Location turned off in the quick settings: no provider is enabled. */
    fun locationOff() {
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    }

    /** The broadcasts that the phone sends when its PTT key goes down and up. */
    fun ptt(down: Boolean) {
        app.sendBroadcast(Intent(if (down) "com.interphone.ptt.down" else "com.interphone.ptt.up"))
        settle()
    }

    /** The radio's received audio is media playback on these phones. */
    fun mediaAudio(playing: Boolean) {
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        audio.setIsMusicActive(playing)
        val media = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()
        audio.setActivePlaybackConfigurationsFor(if (playing) listOf(media) else emptyList(), true)
        settle()
    }

    /** Runs what the phone's main thread has queued. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun installInterphone() {
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = INTERPHONE })
        val launcher = ComponentName(INTERPHONE, "$INTERPHONE.MainActivity")
        packages.addActivityIfNotPresent(launcher)
        packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
    }

    /**
     * Android starts each launch in a new process. One JVM runs many launches here, so the app's
     * process-wide ChannelStore is put back to how the first launch found it.
     */
    private fun freshAppProcess() {
        // The view model factory keeps the Application that it was first made with.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // So does FileProvider, with the first launch's cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val fields = ChannelStore::class.java.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.name != "INSTANCE" }
        fields.forEach { it.isAccessible = true }
        val initial = firstProcessState ?: fields.associateWith { field ->
            when (val value = field.get(null)) {
                is MutableStateFlow<*> -> value.value
                is Map<*, *> -> value.toMap()
                else -> value
            }
        }.also { firstProcessState = it }
        for ((field, value) in initial) {
            @Suppress("UNCHECKED_CAST")
            when (val current = field.get(null)) {
                is MutableStateFlow<*> -> (current as MutableStateFlow<Any?>).value = value
                is MutableMap<*, *> -> (current as MutableMap<Any?, Any?>).apply { clear(); putAll(value as Map<*, *>) }
                else -> if (!Modifier.isFinal(field.modifiers)) field.set(null, value)
            }
        }
    }

    companion object {
        const val INTERPHONE = "com.pri.prizeinterphone"
        val UK = 52.5695 to -0.2405
        val US = 39.7392 to -104.9903
        private var firstProcessState: Map<java.lang.reflect.Field, Any?>? = null
    }
}
