/*
 * Drives the nearby-repeater search through MainActivity's screen, with a saved identity. It reads
 * the view model's uiState and the process-wide ChannelStore. search taps Skip when shown, taps
 * the named button, and waits until loading ends with results or an error. tapFor maps a callsign
 * to its index in state.nearbyRepeaters, then taps that index among the buttons with the given
 * text. It relies on the buttons following the list order. The tests cover sorting and cached
 * lookups, selecting a DMR repeater, queuing an FM programming request, and retrying after a
 * location error.
 */
package com.lorladex.app.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorladex.app.MainActivity
import com.lorladex.app.monitor.ChannelStore
import com.lorladex.stubs.StandInPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NearbyRepeatersTest {
    private val phone = StandInPhone(savedIdentity = "M0ABC" to 2345678)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(compose)

    /**
     * A getter, so each use reads the current uiState.
     */
    private val state get() = ViewModelProvider(compose.activity)[LorlaDexViewModel::class.java].uiState.value

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true), true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String, index: Int = 0) =
        compose.onAllNodes(hasText(text) and hasClickAction())[index].performScrollTo().performClick()

    private fun search(button: String = "Search") {
        if (compose.onAllNodes(hasText("Skip") and hasClickAction()).fetchSemanticsNodes().isNotEmpty()) tap("Skip")
        tap(button)
        // Done when loading has stopped and either repeaters or an error are present; up to 20 s.
        compose.waitUntil(20_000) { !state.isLoadingRepeaters && (state.nearbyRepeaters.isNotEmpty() || state.repeatersError != null) }
    }

    /** The same control of the n-th repeater in the list, as the screen lists them. */
    private fun tapFor(callsign: String, button: String) = tap(button, state.nearbyRepeaters.indexOfFirst { it.callsign == callsign })

    @Test
    fun ukSearchListsNearestFirst() {
        search()
        val found = state.nearbyRepeaters
        // Nearest first: ascending distanceKm.
        assertEquals(found.sortedBy { it.distanceKm }, found)
        assertTrue(found.map { it.callsign }.containsAll(listOf("GB7PS", "GB3PB", "GB7HU", "GB7NN", "M0ABC")))
        compose.waitUntil(5_000) { shows("IO92VN") }
        assertTrue(shows("GB3PB"))
        // What was found is remembered for later selections.
        assertEquals(234123, ChannelStore.lookupRepeaterId(phone.app, "GB7NN"))
        assertEquals("94.8", ChannelStore.lookupCtcss(phone.app, "GB3PB"))
    }

    @Test
    fun selectingADmrRepeaterMakesItTheChannel() {
        search()
        tapFor("GB7NN", "Select")
        val channel = ChannelStore.channel.value
        assertEquals("GB7NN", channel.repeaterCallsign)
        assertEquals(234123, channel.repeaterId)
        // The color code is stored as text.
        assertEquals("1", channel.colorCode)
        assertEquals(false, channel.isAnalogFm)
        // Selecting starts a repeater-info fetch; the city appears once the info for 234123 has
        // loaded.
        compose.waitUntil(10_000) { state.repeaterInfo?.id == 234123 }
        assertTrue(shows("Northampton"))
    }

    @Test
    fun programmingAnFmRepeaterQueuesChannelNine() {
        search()
        tapFor("GB3PB", "Program")
        val request = ChannelStore.pendingProgramRequest!!
        assertEquals("09", request.targetChannelLabel)
        // The CTCSS tone gets an "Hz" suffix for the option label.
        assertEquals("94.8Hz", request.ctcssOptionLabel)
        // The RX frequency is given in whole hertz as text: 145.7375 MHz becomes 145737500.
        assertEquals("145737500", request.rxFreqHz)
        assertTrue(ChannelStore.channel.value.isAnalogFm)
    }

    @Test
    fun withLocationOffTheErrorShowsAndRefreshTriesAgain() {
        // With no provider enabled, the search ends in the error path.
        phone.locationOff()
        search()
        assertTrue(state.repeatersError!!.startsWith("Unable to get device location"))
        assertTrue(shows("Unable to get device location"))
        // With a fix set, Refresh retries and now finds repeaters near the US position.
        phone.setLocation(StandInPhone.US.first, StandInPhone.US.second)
        search("Refresh")
        assertTrue(state.nearbyRepeaters.map { it.callsign }.containsAll(listOf("K0DEN", "K0DMR")))
    }
}
