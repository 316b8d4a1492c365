/*
 * Exercises ChannelStore, the shared store that the app's screens and service read and write.
 * updateChannel merges each new channel into the current one, using what it remembers per
 * repeater. The tests also cover the store's parsing and normalising helpers and its queue of
 * pending requests for the radio app, where queuing one request clears the others. Each step reads
 * ChannelStore's state back after a call, so the order of calls within a test matters; the
 * StandInPhone rule supplies the Context that updateChannel takes.
 */
package com.lorladex.app.monitor

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorladex.app.model.ChannelProgramRequest
import com.lorladex.app.model.InterphoneChannel
import com.lorladex.stubs.StandInPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChannelStoreTest {
    @get:Rule
    val phone = StandInPhone()

    /**
     * Lower-case callsign, a "CC"-prefixed colour code, slot 2 and a repeater ID, so normalising
     * and remembering can both be seen.
     */
    private val dmr = InterphoneChannel(rawTitle = "GB7NN(UHF)", repeaterCallsign = "gb7nn", colorCode = "CC1", timeSlot = 2, repeaterId = 234123)

    @Test
    fun fmAndDmrKeepNothingOfEachOther() {
        ChannelStore.updateChannel(phone.app, dmr.copy(talkgroupName = "World-wide"))
        val first = ChannelStore.channel.value
        // The callsign is stored upper-case, and "CC1" is stored as "1".
        assertEquals("GB7NN", first.repeaterCallsign)
        assertEquals("1", first.colorCode)
        assertEquals("World-wide", first.talkgroupName)

        ChannelStore.updateChannel(phone.app, dmr.copy(rawTitle = "GB3PB(VHF)", repeaterCallsign = "GB3PB", isAnalogFm = true, ctcss = "94.8"))
        val fm = ChannelStore.channel.value
        // On FM every DMR-only field is dropped: repeater ID null, slot 0, colour code and contact
        // empty; the CTCSS tone is kept.
        assertNull(fm.repeaterId)
        assertEquals(0, fm.timeSlot)
        assertEquals("", fm.colorCode)
        assertEquals("", fm.contactRaw)
        assertEquals("94.8", fm.ctcss)

        // Back on DMR at another repeater: no slot or colour code is carried over from the FM one.
        ChannelStore.updateChannel(phone.app, fm.copy(rawTitle = "GB3XX(UHF)", repeaterCallsign = "GB3XX", isAnalogFm = false, colorCode = "", ctcss = "94.8", repeaterId = null))
        val back = ChannelStore.channel.value
        assertEquals(0, back.timeSlot)
        assertEquals("", back.colorCode)
        // On DMR the CTCSS passed in is cleared.
        assertEquals("", back.ctcss)
        assertNull(back.repeaterId)

        // The same repeater again: its remembered id and slot come back, and a talkgroup change
        // clears the name.
        ChannelStore.updateChannel(phone.app, dmr.copy(colorCode = "", timeSlot = 0, repeaterId = null, talkgroupId = 2350, talkgroupName = "UK Calling"))
        val again = ChannelStore.channel.value
        // The request passed a null ID and slot 0, yet GB7NN's remembered 234123 and slot 2 are
        // restored.
        assertEquals(234123, again.repeaterId)
        assertEquals(2, again.timeSlot)
        assertEquals("", again.talkgroupName)
    }

    @Test
    fun parseAndNormaliseRules() {
        // 2 maps to 0 and 14 to 12; -5 and 30 are clamped to 0 and 20.
        assertEquals(listOf(0, 12, 0, 20), listOf(2, 14, -5, 30).map { ChannelStore.normalizeMicGainDb(it) })
        assertEquals(8, ChannelStore.parseMicGainDb("8 dB"))
        // "8 dB" parses, while a bare "10" gives null.
        assertNull(ChannelStore.parseMicGainDb("10"))
        // "No limit" is stored as -1.
        assertEquals(-1, ChannelStore.parseTransmitTimeoutSec("No limit"))
        assertEquals(30, ChannelStore.parseTransmitTimeoutSec("30 s"))
        assertNull(ChannelStore.parseTransmitTimeoutSec("2 min"))
        // 45 is normalised to 60.
        assertEquals(60, ChannelStore.normalizeTransmitTimeoutSec(45))
        assertEquals("No limit", ChannelStore.formatTransmitTimeout(-1))
        // A leading "CC0" is removed from "CC07", but "CC99" is returned unchanged.
        assertEquals("7", ChannelStore.normalizeColorCode("CC07"))
        assertEquals("CC99", ChannelStore.normalizeColorCode("CC99"))
        assertEquals("GB7PS", ChannelStore.extractCallsign("gb7ps(UHF)"))
        assertEquals(91, ChannelStore.extractTalkgroup("TG 91 World"))
        assertNull(ChannelStore.extractTalkgroup("Group"))
        // A MHz string and a Hz string for the same frequency match; a 1 kHz difference does not.
        assertTrue(ChannelStore.frequenciesMatch("439.4125", "439412500"))
        assertFalse(ChannelStore.frequenciesMatch("439.4125", "439.4135"))
        assertTrue(ChannelStore.isValidAmateurCallsign(" m0abc "))
        assertFalse(ChannelStore.isValidAmateurCallsign("G4ABC/P"))
        assertEquals(2345678, ChannelStore.parseValidDmrId(" 2345678 "))
        // Eight digits, a sign and zero are each refused with null.
        assertEquals(listOf<Int?>(null, null, null), listOf("12345678", "+123", "0").map { ChannelStore.parseValidDmrId(it) })
    }

    @Test
    fun eachPendingRequestClearsTheOthers() {
        val request = ChannelProgramRequest("GB7PS(UHF)", "GB7PS", "UHF", true, "439.6625", "430.6625", colorCode = 7, timeSlot = 1, talkgroupId = 91)
        // Queuing the program request clears the return-after-boot flag.
        ChannelStore.markReturnAfterInterphoneBoot(true)
        ChannelStore.requestProgramChannel(request)
        assertFalse(ChannelStore.returnAfterInterphoneBootPending)
        // Mic gain 9 is stored as 8, and the queued program request is dropped.
        ChannelStore.requestSetMicGain(9)
        assertNull(ChannelStore.pendingProgramRequest)
        assertEquals(8, ChannelStore.pendingMicGainDb)
        // An ID out of range is dropped and leaves the mic gain request in place.
        ChannelStore.requestSetDeviceId(0)
        assertEquals(8, ChannelStore.pendingMicGainDb)
        // The timeout request, normalised from 45 to 60, replaces the mic gain request.
        ChannelStore.requestSetTransmitTimeout(45)
        assertNull(ChannelStore.pendingMicGainDb)
        assertEquals(60, ChannelStore.pendingTransmitTimeoutSec)
        ChannelStore.requestSetDeviceId(2345678)
        assertNull(ChannelStore.pendingTransmitTimeoutSec)
        var quits = 0
        ChannelStore.requestQuitInterphoneThenSelf { quits++ }
        // finishQuitAll is called twice, but the callback runs only once.
        ChannelStore.finishQuitAll()
        ChannelStore.finishQuitAll()
        assertEquals(1, quits)
        assertFalse(ChannelStore.quitInterphonePending)
    }
}
