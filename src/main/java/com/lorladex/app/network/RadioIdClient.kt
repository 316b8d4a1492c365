/*
 * Looks up one DMR ID over HTTP and sorts the answer by whether it matches a given call sign.
 * verifyOperator runs on the IO dispatcher, fetches each endpoint's body through httpGet, and
 * turns each result object into a RadioIdRecord with parseRecord before comparing call signs. Any
 * exception from fetching or parsing moves on to the next endpoint; a NetworkError comes back only
 * when every endpoint fails.
 */
package com.lorladex.app.network

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Stateless client that resolves a DMR ID against the public RadioID.net
 * dataset. The primary and mirror hosts are tried in order, and the call
 * sign is matched case-insensitively.
 */
object RadioIdClient {
    /**
     * The ID is appended directly to each query prefix, so 1234567 gives a URL ending in
     * ?id=1234567.
     */
    val endpoints = listOf(
        "https://radioid.net/api/dmr/user/?id=",
        "https://database.radioid.net/api/dmr/user/?id=",
    )

    suspend fun verifyOperator(callsign: String, dmrId: Int): RadioIdLookupResult =
        withContext(Dispatchers.IO) {
            val cleanCall = callsign.trim().uppercase()
            // Holds only the most recent failure message, so errors from earlier endpoints are
            // dropped.
            var lastError: String? = null

            for (base in endpoints) {
                try {
                    val body = httpGet(base + dmrId)
                    val results = JSONObject(body).optJSONArray("results")
                    // A readable reply with no results ends the search at once with NotFound, and
                    // the later endpoint is not tried.
                    if (results == null || results.length() == 0) {
                        return@withContext RadioIdLookupResult.NotFound(dmrId)
                    }

                    var firstRecord: RadioIdRecord? = null
                    for (i in 0 until results.length()) {
                        // Entries that are not objects are skipped and never count as the first
                        // record.
                        val obj = results.optJSONObject(i) ?: continue
                        val r = parseRecord(obj, dmrId)
                        // Kept for the mismatch case: with results AB1CD and XY9Z, call XY9Z gives
                        // Verified with the second record, while call QQ1 gives CallsignMismatch
                        // with AB1CD.
                        if (firstRecord == null) firstRecord = r
                        if (r.callsign.equals(cleanCall, ignoreCase = true)) {
                            return@withContext RadioIdLookupResult.Verified(r)
                        }
                    }

                    return@withContext if (firstRecord != null) {
                        RadioIdLookupResult.CallsignMismatch(firstRecord)
                    } else {
                        RadioIdLookupResult.NotFound(dmrId)
                    }
                } catch (e: Exception) {
                    // Catches HTTP status, I/O, timeout and JSON errors alike, after which the
                    // loop tries the next endpoint.
                    lastError = e.message ?: "Unable to reach RadioID.net"
                }
            }

            RadioIdLookupResult.NetworkError(lastError ?: "Unable to reach RadioID.net")
        }

    fun parseRecord(obj: JSONObject, fallbackId: Int): RadioIdRecord {
        // Prefers id, then radio_id, then the ID that was queried.
        val id = obj.optInt("id", obj.optInt("radio_id", fallbackId))
        val callsign = obj.optString("callsign").trim().uppercase()
        // For a JSON null, org.json's optString returns the text null, so that literal is treated
        // as empty.
        val fname = obj.optString("fname").takeIf { it != "null" }.orEmpty().trim()
        val surname = obj.optString("surname").takeIf { it != "null" }.orEmpty().trim()
        val combinedName = listOf(fname, surname).filter { it.isNotBlank() }.joinToString(" ")
        // Falls back to name only when fname and surname are both blank; fname Ann with a blank
        // surname gives Ann.
        val fullName = combinedName.ifBlank { obj.optString("name").takeIf { it != "null" }.orEmpty().trim() }
        val city = obj.optString("city").takeIf { it != "null" }.orEmpty().trim()
        val state = obj.optString("state").takeIf { it != "null" }.orEmpty().trim()
        val country = obj.optString("country").takeIf { it != "null" }.orEmpty().trim()

        return RadioIdRecord(
            id = id,
            callsign = callsign,
            fullName = fullName,
            city = city,
            state = state,
            country = country,
        )
    }

    fun httpGet(urlString: String): String {
        val url = URL(urlString)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("User-Agent", "LorlaDex-Android/1.0")
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = conn.responseCode
            // Non-2xx responses throw, so verifyOperator moves on to the next endpoint.
            if (code !in 200..299) {
                throw IllegalStateException("HTTP $code from RadioID.net")
            }
            return BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
        } finally {
            // Runs on both success and failure, releasing the connection after the body has been
            // read.
            conn.disconnect()
        }
    }
}
