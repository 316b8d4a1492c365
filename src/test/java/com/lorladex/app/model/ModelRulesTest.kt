/*
 * Pins down pure model rules through worked examples: the country found from a DMR ID prefix or
 * else the callsign, a LiveTransmission's activity, duration and display name, a
 * ChannelProgramRequest's target channel and unit conversions, and Maidenhead grid locators. No
 * Android runtime is used.
 */
package com.lorladex.app.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelRulesTest {

    @Test
    fun countryComesFromTheIdPrefixThenTheCallsign() {
        // A seven-digit ID with a listed prefix wins over a United Kingdom callsign.
        assertEquals("🇷🇺 Russia", DmrCountryLookup.lookup(2505050, "G4ABC"))
        // An eight-digit ID and an unlisted prefix both fall back to the callsign.
        assertEquals("🇬🇧 United Kingdom", DmrCountryLookup.lookup(31012345, "g4abc"))
        assertEquals("🇬🇧 United Kingdom", DmrCountryLookup.lookup(9990000, "M0ABC"))
        // ID 123 matches no prefix, so the callsign decides: "AK" maps to the United States, while
        // "AM" matches nothing.
        assertEquals("🇺🇸 United States", DmrCountryLookup.lookup(123, "AK1X"))
        assertEquals("Unknown Country", DmrCountryLookup.lookup(123, "AM1X"))
        assertEquals("Unknown Country", DmrCountryLookup.lookup(-5, " "))
    }

    @Test
    fun transmissionActivityDurationAndName() {
        // A stopEpoch of 0 marks the transmission active, with no duration; the name is taken from
        // the talker alias after its callsign and ID.
        val start = LiveTransmission("s1", "Session-Start", 2345678, "M0ABC", "", "M0ABC 2345678 Alice", 91, "", "", 1, 100, 0)
        assertTrue(start.isActive)
        assertNull(start.durationSec)
        assertEquals("Alice", start.displayPersonName)
        val stop = start.copy(event = "Session-Stop", stopEpoch = 160, sourceName = "Alice Example")
        assertFalse(stop.isActive)
        // 160 − 100 gives 60 seconds.
        assertEquals(60L, stop.durationSec)
        assertEquals("Alice Example", stop.displayPersonName)
        assertFalse(start.copy(stopEpoch = 160).isActive)
        // An alias in this form yields no person name.
        assertEquals("", start.copy(talkerAlias = "DMR ID: 2345678 - M0ABC").displayPersonName)
    }

    @Test
    fun programRequestTargetsAndConversions() {
        val fm = ChannelProgramRequest("GB3PB(VHF)", "GB3PB", "VHF", false, "145.7375 MHz", "145.1375", colorCode = 0, timeSlot = 0, talkgroupId = 91, ctcss = "94.8 hz")
        // An FM request targets channel "09", which is index 8, counted from zero; a DMR request
        // targets "01".
        assertEquals("09", fm.targetChannelLabel)
        assertEquals(8, fm.targetChannelIndex)
        assertEquals("94.8Hz", fm.ctcssOptionLabel)
        // "145.7375 MHz" becomes 145737500 Hz, with the unit stripped first.
        assertEquals("145737500", fm.rxFreqHz)
        assertEquals("145137500", fm.txFreqHz)
        val dmr = fm.copy(isDmr = true, ctcss = "none", rxFreqMHz = "no number")
        assertEquals("01", dmr.targetChannelLabel)
        assertEquals("", dmr.ctcssOptionLabel)
        // A frequency that does not parse gives an empty string.
        assertEquals("", dmr.rxFreqHz)
        assertEquals("145.500", ChannelProgramRequest.cleanMhzString(" 145.500 MHz"))
    }

    @Test
    fun maidenheadGridLocator() {
        // Longitude 0 + 180 = 180, divided by 20 gives field 9 ("J"); latitude 0 + 90 = 90,
        // divided by 10 gives 9 ("J").
        assertEquals("JJ00AA", DeviceLocation.toMaidenheadGrid(0.0, 0.0))
        assertEquals("IO92VN", DeviceLocation(52.5695, -0.2405, null, "GPS fix").gridLocator)
        assertEquals("DM79MR", DeviceLocation.toMaidenheadGrid(39.7392, -104.9903))
        // The top edges stay inside the last field.
        assertEquals("RR99XX", DeviceLocation.toMaidenheadGrid(90.0, 180.0))
        // NaN gives an empty locator.
        assertEquals("", DeviceLocation.toMaidenheadGrid(Double.NaN, 0.0))
    }
}
