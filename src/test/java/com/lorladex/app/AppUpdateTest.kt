/*
 * Drives the in-app update flow under Robolectric, starting MainActivity on a phone that already
 * holds a saved identity. Each test skips the splash and lets the view model's silent check raise
 * an offer, then downloads and installs, defers with Later, or checks by hand. The update endpoint
 * keeps the release it was last given, so post() changes what it returns and resetServer()
 * restores it after every test. Assertions read the Compose tree,
 * LorlaDexViewModel.uiState.updateState and the phone's queue of started activities.
 */
package com.lorladex.app

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorladex.app.ui.LorlaDexViewModel
import com.lorladex.stubs.StandInPhone
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppUpdateTest {
    private val phone = StandInPhone(savedIdentity = "M0ABC" to 2345678)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The phone rule is outer, so it is set up before the activity launches and torn down after
     * it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    /**
     * Fetched on each use from the current activity, so it returns that activity's view model even
     * after lifecycle moves.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[LorlaDexViewModel::class.java]

    /** FileProvider keeps the folders of the first test's app; a new process would not. */
    @After
    fun resetServer() = post("reset", "{}")

    private fun post(path: String, json: String) {
        val conn = URL("https://updates.example/stub/$path").openConnection() as HttpsURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(json.toByteArray()) }
        // Any status other than 200 fails the test at this set-up step rather than later in the
        // UI.
        assertEquals(200, conn.responseCode)
    }

    /** Skips the splash, then lets the view model's silent check run 2.5 s after start. */
    private fun offerAfterSplash(canInstall: Boolean) {
        // Decides which activity Download starts: the package installer when true, the
        // unknown-sources settings screen when false.
        shadowOf(phone.app.packageManager).setCanRequestPackageInstalls(canInstall)
        compose.tap("Skip")
        // Three seconds of main-looper time covers the check scheduled 2.5 s after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        compose.waitFor("Later")
        // Drains every launch made so far, so the next nextStartedActivity() returns only what
        // Download or resume started.
        while (phone.nextStartedActivity() != null) Unit
        compose.count("Bug fixes").assertCountEquals(1)
    }

    private fun downloadedAndStarted(): Intent {
        compose.tap("Download")
        // Completion is read from a non-null APK path, waiting up to 10 s.
        compose.waitUntil(10_000) { viewModel.uiState.value.updateState.downloadedApkPath != null }
        assertEquals(1f, viewModel.uiState.value.updateState.downloadProgress)
        return phone.nextStartedActivity()!!
    }

    private fun assertInstaller(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The file name carries the default release's tag, 1.0.13, served through the
        // FileProvider's updates path.
        assertEquals("content://com.lorladex.app.fileprovider/updates/lorladex-1.0.13.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun downloadEndsInInstaller() {
        offerAfterSplash(canInstall = true)
        assertInstaller(downloadedAndStarted())
        // With click = true only clickable nodes count, so this finds exactly one Install control.
        compose.count("Install", click = true).assertCountEquals(1)
    }

    @Test
    fun withoutPermissionAsksThenInstallsOnResume() {
        offerAfterSplash(canInstall = false)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, downloadedAndStarted().action)
        shadowOf(phone.app.packageManager).setCanRequestPackageInstalls(true)
        // Going to STARTED and back to RESUMED is the resume that should launch the pending
        // install now that installs are allowed.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertInstaller(phone.nextStartedActivity()!!)
    }

    @Test
    fun laterHidesOfferUntilNewerTag() {
        offerAfterSplash(canInstall = true)
        compose.tap("Later")
        compose.count("Later").assertCountEquals(0)
        // Later hid the v1.0.13 offer; a newer tag must bring the offer back.
        post("release", """{"tag_name":"v1.0.14"}""")
        viewModel.checkForUpdates(manual = false)
        compose.waitFor("v1.0.14")
    }

    @Test
    fun manualCheckSaysUpToDateOrFailed() {
        fun check(): String? {
            viewModel.checkForUpdates(manual = true)
            compose.waitUntil(10_000) { !viewModel.uiState.value.updateState.isChecking }
            return viewModel.uiState.value.updateState.statusMessage
        }
        post("release", """{"tag_name":"v1.0.12"}""")
        assertEquals("You're up to date (v1.0.12).", check())
        // A 503 status makes the check fail, and the message names both the code and the host.
        post("release", """{"status":503}""")
        assertEquals("Update check failed: HTTP 503 from updates.example", check())
    }
}
