/*
 * Calls RadioIdClient, BrandMeisterClient and RepeaterDirectoryClient over HTTPS with fixed server
 * data, and asserts on the parsed results. The first three tests run the suspend calls in
 * runBlocking. The last starts two talkgroup streams on an IO scope and polls shared lists with
 * waitFor. Events are posted with post, and each must reach only the stream for its DestinationID.
 */
package com.lorladex.app.network

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorladex.app.model.LiveTransmission
import com.lorladex.app.model.StaticTalkgroup
import com.lorladex.app.model.StreamStatus
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The app's own clients against the stand-in server, called as the app calls them. */
@RunWith(AndroidJUnit4::class)
class StandInServicesTest {

    @Test
    fun radioIdVerification() = runBlocking {
        // A lowercase callsign still verifies, so the comparison ignores case.
        val verified = RadioIdClient.verifyOperator("m0abc", 2345678) as RadioIdLookupResult.Verified
        assertEquals("Alice Example", verified.record.fullName)
        assertEquals("Peterborough, England, United Kingdom", verified.record.locationLabel)
        // A known ID with another callsign gives CallsignMismatch, carrying the registered
        // callsign.
        val mismatch = RadioIdClient.verifyOperator("G4ABC", 2345678) as RadioIdLookupResult.CallsignMismatch
        assertEquals("M0ABC", mismatch.record.callsign)
        // An unknown ID is compared by equals with a fresh NotFound holding that ID.
        assertEquals(RadioIdLookupResult.NotFound(7654321), RadioIdClient.verifyOperator("M0ABC", 7654321))
    }

    @Test
    fun brandMeisterLookups() = runBlocking {
        val client = BrandMeisterClient()
        val info = client.fetchRepeaterInfo(234240)!!
        assertEquals("GB7PS", info.callsign)
        assertEquals("Peterborough", info.city)
        assertEquals(7, info.colorCode)
        assertEquals(listOf(StaticTalkgroup("235", "1"), StaticTalkgroup("2350", "2")), info.staticTalkgroups)
        // An unknown repeater ID gives null rather than an exception.
        assertEquals(null, client.fetchRepeaterInfo(999999))
        val talkgroups = client.fetchAllTalkgroups()
        // The talkgroup names come back as a map keyed by numeric ID.
        assertEquals("World-wide", talkgroups[91])
        assertEquals("UK Calling", talkgroups[2350])
    }

    @Test
    fun nearbyRepeatersInAndOutsideTheUk() = runBlocking {
        val client = RepeaterDirectoryClient()
        val uk = client.fetchNearbyRepeaters(52.5695, -0.2405, forceRefresh = true, limit = 150)
        // The list must already be in ascending distance order.
        assertEquals(uk.sortedBy { it.distanceKm }, uk)
        val ukCalls = uk.map { it.callsign }
        assertTrue(ukCalls.containsAll(listOf("GB7PS", "GB3PB", "GB7HU", "GB7NN")))
        assertTrue("NOT OPERATIONAL rows are dropped", "GB3PE" !in ukCalls)
        assertTrue("hearham.com is not asked in the UK", "K0DEN" !in ukCalls)
        val gb3pb = uk.first { it.callsign == "GB3PB" }
        assertEquals("94.8", gb3pb.ctcss)
        assertEquals(234123, uk.first { it.callsign == "GB7NN" }.bmId)

        val us = client.fetchNearbyRepeaters(39.7392, -104.9903, forceRefresh = true, limit = 150)
        val usCalls = us.map { it.callsign }
        assertTrue(usCalls.containsAll(listOf("K0DEN", "W0LKW", "K0DMR", "W0BLD")))
        assertTrue("simplex entries are dropped", "KD0SMP" !in usCalls)
        assertEquals(310456, us.first { it.callsign == "K0DMR" }.bmId)
        assertEquals("103.5", us.first { it.callsign == "K0DEN" }.ctcss)
    }

    @Test
    fun lastHeardReachesOnlyItsTalkgroup() {
        val scope = CoroutineScope(Dispatchers.IO)
        // Copy-on-write lists take writes from the IO callback threads while the test thread reads
        // them.
        val heard = mapOf(91 to CopyOnWriteArrayList<LiveTransmission>(), 92 to CopyOnWriteArrayList())
        val live = CopyOnWriteArrayList<String>()
        val clients = heard.map { (tg, list) ->
            BrandMeisterClient().apply {
                // Only LIVE status texts are collected; each transmission goes to its own
                // talkgroup's list.
                startTalkgroupStream(scope, tg, { status, text -> if (status == StreamStatus.LIVE) live += text }) { list += it }
            }
        }
        // Both streams must report live before the event is posted.
        waitFor { live.size == 2 }
        assertTrue(live.contains("Listening on TG 91"))
        // The pause lets both subscriptions be in place, so a posted event is not missed.
        Thread.sleep(300)
        // DestinationID 91 addresses only the first stream.
        post("""{"SessionID":"abc","Event":"Session-Start","SourceID":2345678,"SourceCall":"M0ABC","DestinationID":91,"Start":100,"Stop":0}""")
        waitFor { heard.getValue(91).isNotEmpty() }
        assertEquals("M0ABC", heard.getValue(91)[0].sourceCall)
        // The wait gives a wrongly routed event time to reach TG 92's list before it is checked.
        Thread.sleep(500)
        assertTrue(heard.getValue(92).isEmpty())
        // Streams stop before the scope is cancelled.
        clients.forEach { it.stopStream() }
        scope.cancel()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 50 ms for up to 15 s; check throws IllegalStateException("timed out") past
        // the deadline.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    private fun post(json: String) {
        val conn = URL("https://api.brandmeister.network/stub/lh").openConnection() as HttpsURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(json.toByteArray()) }
        // Any status but 200 fails the test at once.
        assertEquals(200, conn.responseCode)
    }
}
