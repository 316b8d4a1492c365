/*
 * Declares the Compose helpers shared by the app tests, then checks the splash screen in three
 * phone set-ups: first launch, returning user and unsupported device. count() matches by
 * substring, tap() and type() by exact text, and waitFor() polls count() for up to 10 s. The
 * first-launch tests verify a callsign and DMR ID and check what ChannelStore and the radio app
 * keep afterwards. The returning test checks that the auto-skip only counts down while the
 * activity is resumed, and the unsupported test checks the diagnostic text and that Quit exits
 * with status 0.
 */
package com.lorladex.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorladex.app.monitor.ChannelStore
import com.lorladex.stubs.StandInPhone
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

typealias MainActivityRule = AndroidComposeTestRule<*, MainActivity>

/**
 * Substring matching lets a short text match a longer line; click = true also requires a click
 * action, which keeps labels out of the count.
 */
fun MainActivityRule.count(text: String, click: Boolean = false) =
    onAllNodes(if (click) hasText(text, substring = true) and hasClickAction() else hasText(text, substring = true))

/**
 * onNode needs exactly one match, so the action fails if the text is on no node or on several.
 */
fun MainActivityRule.tap(text: String) = onNode(hasText(text) and hasClickAction()).performClick()

/**
 * Polls for up to 10 s because lookups and checks finish asynchronously.
 */
fun MainActivityRule.waitFor(text: String) = waitUntil(10_000) { count(text).fetchSemanticsNodes().isNotEmpty() }

fun MainActivityRule.type(label: String, value: String) = onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)

@RunWith(AndroidJUnit4::class)
class SplashTest {
    private val phone = StandInPhone()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Test
    fun firstLaunchRefusesBadCallsignThenVerifiesAndContinues() {
        compose.type("Callsign", "HELLO")
        // Exactly one refusal message appears, and Continue stays disabled while the callsign is
        // invalid.
        compose.count("Not an amateur callsign").assertCountEquals(1)
        compose.onNode(hasText("Continue") and hasClickAction()).assertIsNotEnabled()
        // Lower-case input is accepted; the store keeps "M0ABC".
        compose.type("Callsign", "m0abc")
        compose.type("DMR ID", "2345678")
        compose.tap("Verify")
        // The lookup result is shown as a name and location before Continue is tapped.
        compose.waitFor("Alice Example, Peterborough, England, United Kingdom")
        compose.tap("Continue")
        compose.waitForIdle()
        compose.count("Verify").assertCountEquals(0)
        // The boot count is 1 on a first launch, against 2 in the returning test.
        assertEquals(listOf("M0ABC", 2345678, "Alice Example", 1), listOf(
            ChannelStore.userCallsign.value, ChannelStore.userDmrId.value,
            ChannelStore.userOperatorName.value, ChannelStore.getAppBootCount(phone.app)
        ))
        // Continuing also writes the DMR ID into the radio app's Device ID setting.
        assertEquals("2345678", phone.interphone.setting("Device ID"))
    }

    @Test
    fun verifySaysMismatchAndUnknownId() {
        compose.type("Callsign", "G4XYZ")
        compose.type("DMR ID", "2345678")
        compose.tap("Verify")
        // An ID that is registered to another callsign is reported with that callsign.
        compose.waitFor("holds DMR ID 2345678 for M0ABC")
        compose.type("DMR ID", "1234567")
        compose.tap("Verify")
        compose.waitFor("1234567 is not registered")
        // Neither failed verification stores an operator name.
        assertEquals("", ChannelStore.userOperatorName.value)
    }
}

@RunWith(AndroidJUnit4::class)
class SplashReturningTest {
    private val phone = StandInPhone(savedIdentity = "M0ABC" to 2345678)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Test
    fun offersSkipAndSkipsItselfOnlyWhileResumed() {
        // The saved callsign is prefilled into the field.
        compose.onNode(hasText("Callsign") and hasSetTextAction()).assert(hasText("M0ABC"))
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        // Ten seconds spent only STARTED must not trigger the auto-skip.
        compose.mainClock.advanceTimeBy(10_000)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.count("Skip", click = true).assertCountEquals(1)
        // After 6 s of resumed time the splash has skipped itself and Skip is gone.
        compose.mainClock.advanceTimeBy(6_000)
        compose.count("Skip", click = true).assertCountEquals(0)
        assertEquals(2, ChannelStore.getAppBootCount(phone.app))
    }
}

@RunWith(AndroidJUnit4::class)
class SplashUnsupportedTest {
    private val phone = StandInPhone(supported = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Test
    fun showsDiagnosticWithoutMainScreenAndQuitExits() {
        // Each diagnostic line must appear exactly once.
        for (line in listOf("Make: Google", "Model: Pixel 8", "Ulefone Armor: no", "Prize Interphone installed: no")) {
            compose.count(line).assertCountEquals(1)
        }
        // No main-screen control is shown on an unsupported device.
        compose.count("Open Interphone").assertCountEquals(0)
        var exitStatus: Int? = null
        val previous = System.getSecurityManager()
        // exitProcess would end the test JVM, so the exit is refused and recorded instead.
        System.setSecurityManager(object : SecurityManager() {
            // The empty checkPermission lets every other check pass, including restoring the
            // previous manager; only exit is refused.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exitStatus = status
                throw SecurityException("exit refused in test")
            }
        })
        try {
            // runCatching swallows the SecurityException thrown by the refused exit.
            runCatching { compose.onNode(hasText("Quit") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick) }
        } finally {
            // Restored in finally, so later tests run with the previous manager even when the
            // click fails.
            System.setSecurityManager(previous)
        }
        assertEquals(0, exitStatus)
    }
}
