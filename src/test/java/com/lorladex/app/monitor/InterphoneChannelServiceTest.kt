/*
 * Runs the app on StandInPhone in three set-ups: radio app running with its accessibility service
 * on, the service off, and the radio app not yet started. Each nested class hands its phone to
 * OnPhone, which chains that phone outside the Compose rule and gives the shared tap and type
 * helpers. Tests queue work through the main screen or ChannelStore, let the service act on the
 * radio app's screens, and then read back the radio app's channels and settings, ChannelStore's
 * state and the next activity the phone was asked to start.
 */
package com.lorladex.app.monitor

import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorladex.app.MainActivity
import com.lorladex.app.model.ChannelProgramRequest
import com.lorladex.stubs.StandInPhone
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.experimental.runners.Enclosed
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Each phone set-up is its own class, since the phone is a rule. */
@RunWith(Enclosed::class)
class InterphoneChannelServiceTest {

    /**
     * Taking the phone as a constructor argument lets each nested class pick its set-up while
     * sharing one rule chain and the helpers.
     */
    abstract class OnPhone(val phone: StandInPhone) {
        val compose = createAndroidComposeRule<MainActivity>()

        @get:Rule
        val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

        /**
         * Waits for idle after the click, so work started by the click has run before the next
         * step.
         */
        fun tap(text: String) = node(text, hasClickAction()).performClick().also { compose.waitForIdle() }

        fun type(label: String, text: String) = node(label, hasSetTextAction()).performTextReplacement(text)

        private fun node(text: String, kind: SemanticsMatcher) =
            compose.onAllNodes(hasText(text) and kind).onFirst().also { runCatching { it.performScrollTo() } }

        fun assertAppBroughtBack() =
            assertEquals(MainActivity::class.java.name, phone.nextStartedActivity()?.component?.className)
    }

    @RunWith(AndroidJUnit4::class)
    class WithInterphoneRunning : OnPhone(StandInPhone(savedIdentity = "M0ABC" to 2345678)) {

        @Test
        fun channelIsReadLiveAndOpenInterphoneReadsTheChannelNowShown() {
            // At launch the channel is read live from the running radio app.
            assertTrue(ChannelStore.channel.value.run { rawTitle == "GB7PS(UHF)" && isLiveFromInterphone })
            tap("Skip")
            // Selecting channel 9 in the radio app changes its shown channel; Open Interphone must
            // read the new one.
            phone.interphone.select(9)
            tap("Open Interphone")
            val channel = ChannelStore.channel.value
            // PMR 09 is an analog channel at 446.106250 MHz.
            assertEquals(listOf("PMR 09", "446.106250", "true"), listOf(channel.rawTitle, channel.rxFreq, "${channel.isAnalogFm}"))
            compose.onAllNodes(hasText("PMR 09", substring = true)).onFirst().assertExists()
        }

        @Test
        fun digitalEditAndNearbyFmRepeaterAreProgrammedIntoChannels01And09() {
            tap("Skip")
            mapOf(
                "Channel name" to "GB7CT(UHF)", "Channel callsign" to "GB7CT", "Band" to "UHF", "RX MHz" to "439.4125",
                "TX MHz" to "430.4125", "Colour code" to "3", "Time slot" to "2", "Talkgroup ID" to "2350",
                "Talkgroup name" to "UK Calling", "BrandMeister repeater ID" to "234567"
            ).forEach { (label, text) -> type(label, text) }
            tap("High power")
            tap("Program into Interphone")
            // The digital request lands in channel 01, with each field as the radio app shows it.
            assertEquals(
                listOf("GB7CT(UHF)", "439.412500", "430.412500", "Digital", "CC3", "Slot 2", "Group 2350", "High power", "None"),
                phone.interphone.channel(1).values.toList()
            )
            assertAppBroughtBack()
            // Queued as the nearby list's Program does it for an FM repeater.
            ChannelStore.requestProgramChannel(
                ChannelProgramRequest("GB3PT", "GB3PT", "2m", false, "145.7375", "145.1375", colorCode = 1, timeSlot = 1, talkgroupId = 9, ctcss = "94.8")
            )
            // Launching the radio app lets the service act on the queued request.
            compose.activity.startActivity(phone.app.packageManager.getLaunchIntentForPackage(StandInPhone.INTERPHONE))
            compose.waitForIdle()
            val channel09 = phone.interphone.channel(9)
            assertEquals(listOf("GB3PT", "145.737500", "145.137500", "Analog", "Low power", "94.8Hz"),
                listOf("Channel name", "RX frequency", "TX frequency", "Mode", "Power", "CTCSS").map { channel09[it] })
            // After programming, the radio app shows channel 09 and the pending request is
            // cleared.
            assertEquals("09" to null, phone.interphone.channelLabel to ChannelStore.pendingProgramRequest)
            assertAppBroughtBack()
        }

        @Test
        fun micGainTimeoutAndDeviceIdAreWrittenIntoInterphoneAndStored() {
            tap("Skip")
            tap("8 dB")
            tap("No limit")
            type("Device ID", "3101234")
            type("Operator callsign", "K0XYZ")
            tap("Save")
            // Each value is written in the radio app's own format, while the store keeps -1 for No
            // limit.
            assertEquals(listOf("8 dB", "No limit", "3101234"), listOf("Mic gain", "Transmit timeout", "Device ID").map(phone.interphone::setting))
            assertEquals(listOf(8, -1, 3101234), listOf(ChannelStore.micGainDb.value, ChannelStore.transmitTimeoutSec.value, ChannelStore.userDmrId.value))
            assertAppBroughtBack()
        }

        @Test
        fun forceQuitClosesInterphoneBeforeTheAppExits() {
            tap("Skip")
            var interphoneClosedAtExit: Boolean? = null
            val previous = System.getSecurityManager()
            System.setSecurityManager(object : SecurityManager() {
                override fun checkPermission(perm: Permission) {}

                // Records whether the radio app had already stopped when exit was attempted, then
                // refuses the exit.
                override fun checkExit(status: Int) {
                    interphoneClosedAtExit = !phone.interphone.isRunning
                    throw SecurityException("exit $status")
                }
            })
            try {
                runCatching { tap("Quit") }
            } finally {
                System.setSecurityManager(previous)
            }
            assertEquals(true, interphoneClosedAtExit)
            // The store also reports the radio app as no longer running.
            assertFalse(ChannelStore.isInterphoneRunning(phone.app))
        }

        @Test
        fun aFieldMissingFromTheScreenLeavesTheRequestPendingAndNothingIsClicked() {
            val clicks = mutableListOf<String>()
            // Each node logs any action performed on it as "text:action"; only Save is clickable.
            fun node(text: String, editable: Boolean = false, pkg: String = StandInPhone.INTERPHONE) = AccessibilityNodeInfo.obtain().apply {
                packageName = pkg
                this.text = text
                isEditable = editable
                isClickable = text == "Save"
                shadowOf(this).setOnPerformActionListener { action, _ -> clicks += "$text:$action"; true }
            }
            // A keyboard is the active window, so the service looks for Interphone among the windows.
            val root = node("")
            // The screen has a Mic gain field but no Device ID field.
            listOf(node("Mic gain"), node("4 dB", editable = true), node("Save")).forEach { shadowOf(root).addChild(it) }
            val window = AccessibilityWindowInfo.obtain().also { shadowOf(it).setRoot(root) }
            val service = phone.interphone.service!!
            // The active window belongs to a keyboard package, so the service must find the radio
            // app through getWindows.
            shadowOf(service).setRootInActiveWindow(node("", pkg = "com.android.inputmethod"))
            shadowOf(service).setWindows(listOf(window))
            val event = { AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = StandInPhone.INTERPHONE } }
            ChannelStore.requestSetDeviceId(3101234)
            service.onAccessibilityEvent(event())
            // With no Device ID field on screen, the request stays pending and nothing is clicked.
            assertEquals(3101234 to emptyList<String>(), ChannelStore.pendingDeviceId to clicks)
            // This request replaces the device ID request; its field is present, so the text is
            // set and Save is clicked.
            ChannelStore.requestSetMicGain(12)
            service.onAccessibilityEvent(event())
            assertEquals(listOf("4 dB:${AccessibilityNodeInfo.ACTION_SET_TEXT}", "Save:${AccessibilityNodeInfo.ACTION_CLICK}"), clicks)
        }
    }

    @RunWith(AndroidJUnit4::class)
    class WithoutTheService : OnPhone(StandInPhone(accessibilityEnabled = false, savedIdentity = "M0ABC" to 2345678)) {

        @Test
        fun userIsSentToAccessibilitySettingsAndTheDeviceIdIsWrittenOnReturn() {
            tap("Skip")
            type("Device ID", "3101234")
            tap("Save")
            // With the service off, Save sends the user to the accessibility settings.
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, phone.nextStartedActivity()?.action)
            phone.enableAccessibilityService()
            // Returning to the app resumes the activity, which then writes the pending device ID.
            compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            compose.waitForIdle()
            assertEquals("3101234" to 3101234, phone.interphone.setting("Device ID") to ChannelStore.userDmrId.value)
            assertAppBroughtBack()
        }
    }

    @RunWith(AndroidJUnit4::class)
    class AfterThePhoneStarts : OnPhone(StandInPhone(savedIdentity = "M0ABC" to 2345678, interphoneRunning = false)) {

        @Test
        fun coldLaunchStartsInterphoneAndComesBack() {
            // The radio app is not running before Skip is tapped.
            assertFalse(phone.interphone.isRunning)
            tap("Skip")
            assertTrue(phone.interphone.isRunning && ChannelStore.isInterphoneRunning(phone.app))
            // Once the radio app has started, the return flag is cleared and the app is brought
            // back.
            assertFalse(ChannelStore.returnAfterInterphoneBootPending)
            assertAppBroughtBack()
        }
    }
}
