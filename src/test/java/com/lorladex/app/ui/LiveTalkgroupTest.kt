/*
 * Starts MainActivity on a StandInPhone with a saved callsign and DMR ID, so the app opens as a
 * later launch. Each test waits for the main screen to report TG 91 live. Then it drives radio
 * state through the phone, and last-heard events through HTTPS posts or direct
 * handleIncomingTransmission calls. It checks the screen text and LorlaDexViewModel's uiState. A
 * caller shows only while the radio receives, standby records nothing, and a session's events
 * merge into one timed entry.
 */
package com.lorladex.app.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorladex.app.MainActivity
import com.lorladex.app.model.LiveTransmission
import com.lorladex.stubs.StandInPhone
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LiveTalkgroupTest {
    private val phone = StandInPhone(savedIdentity = "M0ABC" to 2345678)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    /**
     * Asking with the activity gives the same view model instance the screen uses.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[LorlaDexViewModel::class.java]

    /**
     * Matches substrings in the unmerged tree, so text inside merged nodes is found too.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true), true).fetchSemanticsNodes().isNotEmpty()

    /** The main screen, listening on the stand-in phone's channel, TG 91. */
    private fun listening() {
        // The Skip control is tapped only when it is shown, so the helper works on either start
        // screen.
        if (compose.onAllNodes(hasText("Skip") and hasClickAction()).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNode(hasText("Skip") and hasClickAction()).performClick()
        }
        compose.waitUntil(15_000) { shows("Listening on TG 91") }
        // The server joins the room once the join event arrives, just after the status turns live.
        Thread.sleep(300)
    }

    private fun lastHeard(event: String, session: String = "s1", tg: Int = 91, stop: Long = 0) {
        // Session, event, talkgroup and stop time are filled in; Start is fixed at 1000.
        val payload = """{"SessionID":"$session","Event":"$event","SourceID":2345678,"SourceCall":"M0ABC",""" +
            """"SourceName":"Alice Example","DestinationID":$tg,"DestinationName":"World-wide","Start":1000,"Stop":$stop}"""
        val conn = URL("https://api.brandmeister.network/stub/lh").openConnection() as HttpsURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(payload.toByteArray()) }
        assertEquals(200, conn.responseCode)
    }

    @Test
    fun callerShowsWhileTheRadioReceives() {
        listening()
        // Media audio puts the radio in reception before the caller's event arrives.
        phone.mediaAudio(true)
        lastHeard("Session-Start")
        compose.waitUntil(10_000) { shows("Alice Example") }
        assertTrue(shows("M0ABC"))
        assertTrue(shows("United Kingdom"))
        assertEquals("s1", viewModel.uiState.value.activeCaller?.sessionId)
    }

    @Test
    fun inStandbyNothingIsRecorded() {
        listening()
        lastHeard("Session-Start")
        // The wait gives the event time to arrive, so an empty list shows it was ignored rather
        // than late.
        Thread.sleep(1_000)
        compose.waitForIdle()
        assertTrue(viewModel.uiState.value.recentTransmissions.isEmpty())
        assertTrue(!shows("Alice Example"))
    }

    @Test
    fun pttShowsTransmitThenStandby() {
        listening()
        phone.ptt(down = true)
        compose.waitUntil(5_000) { shows("Transmit") }
        phone.ptt(down = false)
        compose.waitUntil(5_000) { shows("Standby") }
    }

    @Test
    fun incomingTransmissionRules() {
        listening()
        phone.mediaAudio(true)
        compose.waitForIdle()
        val vm = viewModel
        fun tx(event: String, tg: Int = 91, call: String = "M0ABC", stop: Long = 0) =
            LiveTransmission("s9", event, 2345678, call, "", "", tg, "", "", 1, 1000, stop)
        // TG 92 is not the channel's talkgroup, so nothing is recorded.
        vm.handleIncomingTransmission(tx("Session-Start", tg = 92))
        assertTrue(vm.uiState.value.recentTransmissions.isEmpty())
        vm.handleIncomingTransmission(tx("Session-Start"))
        // A later event with no callsign takes it from the same session.
        vm.handleIncomingTransmission(tx("Session-Update", call = ""))
        assertEquals("M0ABC", vm.uiState.value.activeCaller?.sourceCall)
        // Audio off ends the reception before the stop event comes.
        phone.mediaAudio(false)
        compose.waitForIdle()
        // A stop that comes just after the reception ended completes the entry; it adds none.
        vm.handleIncomingTransmission(tx("Session-Stop", call = "", stop = 1060))
        val recent = vm.uiState.value.recentTransmissions
        assertEquals(1, recent.size)
        // Duration is Stop minus Start: 1060 - 1000 = 60 s.
        assertEquals(60L, recent[0].durationSec)
        assertEquals("M0ABC", recent[0].sourceCall)
    }
}
