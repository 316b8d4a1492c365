/*
 * Checks the main screen's editing controls once the splash has been skipped: the manual channel
 * form, the digital channel programming form and the operator callsign field. Each test types into
 * fields found by their label and then reads ChannelStore's shared state, so the values the UI
 * hands to the store are checked as well as what it shows. performTextReplacement replaces the
 * whole field, so retyping a label discards its earlier text.
 */
package com.lorladex.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorladex.app.model.ChannelProgramRequest
import com.lorladex.app.monitor.ChannelStore
import com.lorladex.stubs.StandInPhone
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    private val phone = StandInPhone(savedIdentity = "M0ABC" to 2345678)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    @Before
    fun showMainScreen() {
        // Skip is offered here because the phone rule holds a saved identity; runs before each
        // test so every test starts on the main screen.
        compose.onNode(hasText("Skip") and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    /**
     * Scrolls to the node first, since the controls can lie below the visible part of the screen.
     */
    private fun control(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo()

    private fun type(label: String, text: String) {
        compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)
    }

    @Test
    fun manualChannelAppliesTalkgroupResolvedByNumberAndByName() {
        // With both manual fields empty, Apply starts disabled.
        control("Apply").assertIsNotEnabled()
        type("Manual callsign", "gb7nn")
        type("Manual talkgroup (number or name)", "2351")
        // A numeric query resolves to that number and shows its directory name beside it.
        compose.onNodeWithText("Talkgroup 2351 · UK Wide 1").assertExists()
        control("Apply").performClick()
        assertEquals(2351, ChannelStore.channel.value.talkgroupId)
        // Lower-case input is stored upper-case.
        assertEquals("GB7NN", ChannelStore.channel.value.repeaterCallsign)

        // A name alone gives no talkgroup id, so Apply stays disabled until one of the listed
        // matches is picked.
        type("Manual talkgroup (number or name)", "calling")
        control("Apply").assertIsNotEnabled()
        control("2350 · UK Calling").performClick()
        control("Apply").performClick()
        assertEquals(2350, ChannelStore.channel.value.talkgroupId)
    }

    @Test
    fun digitalEditIsQueuedForInterphoneWithTheFieldsEntered() {
        type("Channel name", "GB7NN(UHF)")
        type("Channel callsign", "gb7nn")
        // The " MHz" suffix is typed here but is absent from the queued request, which holds
        // "439.475".
        type("RX MHz", "439.475 MHz")
        type("TX MHz", "430.475")
        type("Colour code", "1")
        type("Time slot", "2")
        type("Talkgroup ID", "23526")
        type("Talkgroup name", "UK Hubnet")
        type("BrandMeister repeater ID", "234123")
        control("High power").performClick()
        control("Program into Interphone").performClick()
        val expected = ChannelProgramRequest(
            "GB7NN(UHF)", "GB7NN", "UHF", isDmr = true, rxFreqMHz = "439.475", txFreqMHz = "430.475",
            isHighPower = true, colorCode = 1, timeSlot = 2, talkgroupId = 23526, talkgroupName = "UK Hubnet",
            bmRepeaterId = 234123
        )
        // Programming only queues the request in ChannelStore; nothing is written to the radio app
        // in this test.
        assertEquals(expected, ChannelStore.pendingProgramRequest)
    }

    @Test
    fun invalidOperatorCallsignIsRefusedWithItsFault() {
        // A callsign with a /P suffix is refused with a message, and Save is disabled.
        type("Operator callsign", "M0ABC/P")
        compose.onNodeWithText("Not a valid amateur callsign").assertExists()
        control("Save").assertIsNotEnabled()
        type("Operator callsign", "m0abd")
        compose.onNodeWithText("Not a valid amateur callsign").assertDoesNotExist()
        control("Save").assertIsEnabled()
    }
}
