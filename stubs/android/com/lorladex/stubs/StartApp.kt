/*
 * The README's start command: runs MainActivity under Robolectric (Android's stand-in) on the
 * phone's stand-in, one script step after another, printing what the screen shows.
 */
package com.lorladex.stubs

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorladex.app.MainActivity
import java.io.File
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Runs StartSession through JUnitCore, prints each failure and exits with 0 on success or 1
 * otherwise. StartSession reads a script whose leading phone and location lines configure
 * StandInPhone before MainActivity launches, because the rule chain builds the phone outside the
 * Compose rule. It then performs each later line as a UI, phone, network or lifecycle step,
 * waiting for Compose to go idle after each one. A shutdown hook reports the Prize Interphone
 * state if the app ends the JVM partway through the script.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartSession::class.java)
        result.failures.forEach { println("FAILED: ${it.message}\n${it.trace}") }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * Script lines, one step each ('#' starts a comment). Before the app starts: `phone unsupported`,
 * `phone returning CALLSIGN DMRID`, `phone no-accessibility`, `phone interphone-off`,
 * `location LAT LNG`, `location off` or `location no-permission`.
 * Then: `tap TEXT`, `type LABEL = TEXT`, `wait MS`, `wait for TEXT`, `ptt down|up`, `audio on|off`,
 * `location LAT LNG`, `location off`, `permission location grant|deny`,
 * `settings accessibility on`, `settings installs on`, `post URL JSON`, `show`, `picture FILE`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    private val script = File(System.getProperty("lorladex.script") ?: "stubs/start-script.txt").readLines()
        .map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
    private val setup = script.takeWhile { it.startsWith("phone ") || it.startsWith("location ") }
    private val returning = setup.firstOrNull { it.startsWith("phone returning ") }?.split(' ')
    private val fix = setup.lastOrNull { it.startsWith("location ") && it != "location no-permission" }?.split(' ')
    private val supported = "phone unsupported" !in setup
    private val phone = StandInPhone(
        supported = supported,
        accessibilityEnabled = "phone no-accessibility" !in setup,
        location = when {
            fix == null -> StandInPhone.UK
            fix[1] == "off" -> null
            else -> fix[1].toDouble() to fix[2].toDouble()
        },
        locationPermission = "location no-permission" !in setup,
        savedIdentity = returning?.let { it[2] to it[3].toInt() },
        interphoneRunning = "phone interphone-off" !in setup
    )
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Test
    fun run() {
        val activity = compose.activity
        // The app ends its process by exiting, which ends this JVM before the script does.
        val appExit = Thread { println("The app has ended its process; Prize Interphone was ${interphoneState()} at that moment.") }
        Runtime.getRuntime().addShutdownHook(appExit)
        for (step in script.drop(setup.size)) {
            println("> $step")
            val words = step.split(' ')
            val rest = step.substringAfter(' ', "")
            when (words[0]) {
                "tap" -> scrolledTo(find(rest, click = true)).performClick()
                "type" -> scrolledTo(find(rest.substringBefore(" ="), click = false))
                    .performTextReplacement(rest.substringAfter(" =").removePrefix(" "))
                "wait" -> if (words[1] == "for") {
                    compose.waitUntil(30_000) {
                        compose.onAllNodes(hasText(rest.removePrefix("for "), substring = true), true)
                            .fetchSemanticsNodes().isNotEmpty()
                    }
                } else {
                    // Real time for the network, and the phone's and Compose's clocks for the app.
                    repeat(words[1].toInt() / 100) {
                        Thread.sleep(100)
                        compose.mainClock.advanceTimeBy(100)
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                    }
                }
                "ptt" -> phone.ptt(words[1] == "down")
                "audio" -> phone.mediaAudio(words[1] == "on")
                "location" -> if (words[1] == "off") phone.locationOff() else phone.setLocation(words[1].toDouble(), words[2].toDouble())
                "post" -> post(words[1], rest.substringAfter(' '))
                "permission" -> answerPermissionRequest(activity, words[2] == "grant")
                "settings" -> {
                    // The user has gone to Settings and comes back to the app.
                    if (words[1] == "accessibility") phone.enableAccessibilityService()
                    else shadowOf(phone.app.packageManager).setCanRequestPackageInstalls(true)
                    // Going to Settings and coming back only pauses and resumes the activity here.
                    // On a real phone, leaving for Settings also stops the activity, so onStop,
                    // onRestart and onStart run there but not in this session.
                    compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
                }
                "show" -> show(activity)
                "picture" -> picture(activity, File(rest))
                else -> error("Unknown step: $step")
            }
            compose.waitForIdle()
        }
        Runtime.getRuntime().removeShutdownHook(appExit)
    }

    private fun find(text: String, click: Boolean): SemanticsNodeInteraction =
        compose.onAllNodes(hasText(text) and if (click) hasClickAction() else hasSetTextAction()).onFirst()

    /** Nodes outside a scrolling column are left where they are. */
    private fun scrolledTo(node: SemanticsNodeInteraction) = node.also { runCatching { it.performScrollTo() } }

    private fun show(activity: ComponentActivity) {
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        ShadowToast.getTextOfLatestToast()?.let { println("Latest toast: $it") }
        while (true) {
            val intent = phone.nextStartedActivity() ?: break
            println("Activity started: " + listOfNotNull(intent.action, intent.dataString, intent.type, intent.component?.flattenToShortString()).joinToString())
        }
        if (supported) with(phone.interphone) {
            println("Prize Interphone: ${interphoneState()}, channel $channelLabel (" +
                channel(channelLabel.toInt()).entries.joinToString { "${it.key}: ${it.value}" } + "); " +
                listOf("Mic gain", "Transmit timeout", "Device ID").joinToString { "$it: ${setting(it)}" })
        }
        if (activity.isFinishing) println("The activity has finished.")
    }

    private fun interphoneState() = if (phone.interphone.isRunning) "running" else "closed"

    /** What the user answers in the permission dialog, delivered as Android would while the app is paused. */
    private fun answerPermissionRequest(activity: ComponentActivity, grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: error("The app has not asked for a permission")
        if (grant) shadowOf(phone.app).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    private fun picture(activity: ComponentActivity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture written to ${file.absolutePath}")
    }

    private fun post(url: String, json: String) {
        val conn = URL(url).openConnection() as HttpsURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(json.toByteArray()) }
        println("POST $url: HTTP ${conn.responseCode} ${conn.inputStream.bufferedReader().readText()}")
    }
}
