/*
 * Tests the pure rules of RepeaterDirectoryClient, with no network. mergeRepeaters combines a
 * BrandMeister list with a secondary directory list. classifyBand, formatPlaceName, haversineKm
 * and bearingDegrees each get a worked case, as do NearbyRepeater's derived compass direction and
 * miles.
 */
package com.lorladex.app.network

import com.lorladex.app.model.NearbyRepeater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RepeaterDirectoryRulesTest {
    private val client = RepeaterDirectoryClient()

    @Test
    fun brandMeisterEntriesOverrideTheSecondaryDirectory() {
        val uk = RepeaterDirectoryClient.RawRepeater(
            callsign = "GB7HU", city = "Huntingdon", band = "UHF", isDmr = true, isFm = true,
            rxMHz = 439.5125, txMHz = 430.5125, colorCode = 3, ctcss = "77.0", network = "DMR / FM",
            locator = "IO92VH", keeper = "G0ABC", lat = 52.33, lng = -0.18
        )
        // This callsign matches no BrandMeister entry, so it passes through the merge on its own.
        val fmOnly = uk.copy(callsign = "GB3PB", band = "VHF", isDmr = false, colorCode = 0)
        val bm = RepeaterDirectoryClient.RawRepeater(
            bmId = 234555, callsign = "GB7HU", city = "", band = "UHF", isDmr = true, isFm = false,
            rxMHz = 0.0, txMHz = 430.6, colorCode = 0, network = "BrandMeister", lastKnownMaster = 2341,
            lat = 52.4, lng = -0.2
        )
        // The first list is BrandMeister's. The result puts matched entries first, then unmatched
        // secondary ones, then BrandMeister-only ones. In a match, BrandMeister values win except
        // where they are empty, zero or false: city "", rxMHz 0.0, colorCode 0 and isFm false all
        // come from the secondary entry.
        val merged = client.mergeRepeaters(listOf(bm, bm.copy(callsign = "GB7XX", bmId = 234556)), listOf(uk, fmOnly))
        assertEquals(listOf("GB7HU", "GB3PB", "GB7XX"), merged.map { it.callsign })
        val hu = merged[0]
        assertEquals(234555, hu.bmId)
        assertEquals("Huntingdon", hu.city)
        assertEquals(439.5125, hu.rxMHz, 0.0)
        assertEquals(430.6, hu.txMHz, 0.0)
        assertEquals(3, hu.colorCode)
        assertEquals("77.0", hu.ctcss)
        assertTrue(hu.isFm)
        assertEquals("BrandMeister", hu.network)
        assertEquals(52.4, hu.lat, 0.0)
    }

    @Test
    fun bandsPlaceNamesDistanceAndBearing() {
        assertEquals("VHF", client.classifyBand(174.0))
        // 174.0 MHz is still VHF, so the upper edge is inclusive; 174.1 falls in no band and gives
        // null.
        assertNull(client.classifyBand(174.1))
        assertEquals("UHF", client.classifyBand(400.0))
        // Outer spaces are trimmed and inner runs collapse. Each space-separated word keeps only
        // its first letter capital, so "ON-TRENT" becomes "on-trent".
        assertEquals("Stoke-on-trent Town", client.formatPlaceName("  STOKE-ON-TRENT   town "))
        // One degree of latitude is about 111.2 km on the mean sphere.
        assertEquals(111.19, client.haversineKm(52.0, 0.0, 53.0, 0.0), 0.01)
        assertEquals(0.0, client.bearingDegrees(52.0, 0.0, 53.0, 0.0), 1e-9)
        // Due west gives 270, not -90, so bearings are wrapped into 0 to 360.
        assertEquals(270.0, client.bearingDegrees(0.0, 0.0, 0.0, -1.0), 1e-9)
        val west = NearbyRepeater("k", null, "X", "", "UHF", true, false, "", "", lat = 0.0, lng = 0.0, distanceKm = 10.0, bearingDeg = -90.0)
        // A bearing of -90 still maps to "W", and 350 rounds to "N".
        assertEquals("W", west.compassDirection)
        assertEquals("N", west.copy(bearingDeg = 350.0).compassDirection)
        // 10 km times 0.621371 gives 6.21371 miles.
        assertEquals(6.21371, west.distanceMiles, 1e-6)
    }
}
