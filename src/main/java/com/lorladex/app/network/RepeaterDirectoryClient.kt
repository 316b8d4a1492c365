/*
 * Builds a distance-sorted list of nearby DMR and FM repeaters from two public directories that
 * are fetched at the same time. The DMR device list is always loaded. A UK CSV list or a worldwide
 * JSON list is also loaded, chosen by whether the caller's position falls inside a rough UK box.
 * Each loader parses its feed into RawRepeater rows, drops unusable rows and caches a non-empty
 * result for 15 minutes in the volatile fields. fetchNearbyRepeaters then merges the two lists by
 * callsign and band, adds a distance and bearing to each entry, sorts and trims the list.
 */
package com.lorladex.app.network

import android.util.JsonReader
import android.util.JsonToken
import com.lorladex.app.model.NearbyRepeater
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Fetches DMR and Analog FM repeaters near a location.
 *
 * Primary source: BrandMeister API (DMR).
 * Secondary source: ukrepeater.net inside the UK, hearham.com repeater API elsewhere.
 *
 * Caching: in-memory for 15 minutes per catalog.
 */
class RepeaterDirectoryClient {

    /**
     * Each list is paired with the time it was stored. A list stays null until its loader first
     * parses at least one row. The fields are volatile so that a list written on one IO thread is
     * seen by later calls on other threads.
     */
    @Volatile @JvmField var cachedBm: List<RawRepeater>? = null
    @Volatile @JvmField var cachedBmAtMs: Long = 0L
    @Volatile @JvmField var cachedGlobal: List<RawRepeater>? = null
    @Volatile @JvmField var cachedGlobalAtMs: Long = 0L
    @Volatile @JvmField var cachedUk: List<RawRepeater>? = null
    @Volatile @JvmField var cachedUkAtMs: Long = 0L

    /**
     * Common row shape for all three directories. In every loader, band is taken from classifyBand
     * of the value that ends up in rxMHz, so band and rxMHz always agree.
     */
    data class RawRepeater(
        val bmId:            Int?    = null,   // BrandMeister device id (null for entries from other directories)
        val callsign:        String,
        val city:            String,
        val band:            String,
        val isDmr:           Boolean,
        val isFm:            Boolean,
        val rxMHz:           Double,
        val txMHz:           Double,
        val colorCode:       Int     = 0,
        val ctcss:           String  = "",     // CTCSS tone (blank if none)
        val network:         String  = "",     // e.g. "DMR", "FM", "DMR / FM", "BrandMeister"
        val locator:         String  = "",     // Maidenhead locator (UK directory only)
        val keeper:          String  = "",     // Keeper callsign (UK directory)
        val lastKnownMaster: Int     = 0,
        val lat:             Double,
        val lng:             Double,
        val lastSeen:        String  = "",
    )

    /**
     * Loads both catalogs in parallel and merges them. Each entry becomes a NearbyRepeater with
     * distance and bearing from (lat, lng), sorted nearest first and cut to limit. A limit of 0
     * gives an empty list, and a negative limit makes take throw.
     */
    suspend fun fetchNearbyRepeaters(
        lat: Double,
        lng: Double,
        forceRefresh: Boolean,
        limit: Int,
    ): List<NearbyRepeater> = withContext(Dispatchers.IO) {
        /**
         * A rough UK bounding box: London at 51.5, -0.1 falls inside, while Paris at 48.9, 2.3
         * fails the latitude test and uses the worldwide list.
         */
        val inUk = lat in 49.5..61.2 && lng in -8.6..2.2

        /**
         * Both async children inherit the IO dispatcher. Any exception from a loader is turned
         * into an empty list, so one unreachable directory never hides the other's results.
         */
        val (bmList, secondaryList) = coroutineScope {
            val bmDeferred = async {
                runCatching {
                    loadBrandMeisterCatalog(forceRefresh)
                }.getOrDefault(emptyList())
            }

            val secondaryDeferred = async {
                if (inUk) {
                    runCatching {
                        loadUkRepeaterCatalog(forceRefresh)
                    }.getOrDefault(emptyList())
                } else {
                    runCatching {
                        loadHearHamCatalog(forceRefresh)
                    }.getOrDefault(emptyList())
                }
            }

            Pair(bmDeferred.await(), secondaryDeferred.await())
        }

        val merged = mergeRepeaters(bmList, secondaryList)
        /**
         * This only throws, with IllegalStateException, when both sources gave nothing, whether
         * from network failure, a non-2xx response or every row being filtered out.
         */
        if (merged.isEmpty()) {
            error("Could not reach repeater directories")
        }

        merged
            .asSequence()
            .map { r ->
                val dist = haversineKm(lat, lng, r.lat, r.lng)
                val bearing = bearingDegrees(lat, lng, r.lat, r.lng)
                // Locale.US keeps a decimal point on devices whose locale uses a comma, so 439.6
                // always becomes "439.6000".
                val rxStr = "%.4f".format(Locale.US, r.rxMHz)
                val txStr = "%.4f".format(Locale.US, r.txMHz)
                // The key joins callsign, band and the formatted receive frequency, for example
                // "CALL_UHF_439.6000". Two entries that differ only in frequency therefore keep
                // distinct keys.
                NearbyRepeater(
                    key = "${r.callsign}_${r.band}_$rxStr",
                    bmId = r.bmId,
                    callsign = r.callsign,
                    city = r.city,
                    band = r.band,
                    isDmr = r.isDmr,
                    isFm = r.isFm,
                    rxFreq = rxStr,
                    txFreq = txStr,
                    colorCode = r.colorCode,
                    ctcss = r.ctcss,
                    network = r.network,
                    locator = r.locator,
                    keeper = r.keeper,
                    lastKnownMaster = r.lastKnownMaster,
                    lat = r.lat,
                    lng = r.lng,
                    distanceKm = dist,
                    bearingDeg = bearing,
                    lastSeen = r.lastSeen,
                    )
            }
            .sortedBy { it.distanceKm }
            .take(limit)
            .toList()
    }

    /**
     * Secondary rows go in first, then DMR rows overlay them under the same callsign_band key. The
     * LinkedHashMap keeps secondary entries in their original order, with DMR-only entries
     * appended after them. A later duplicate key replaces the value but keeps the first position.
     */
    fun mergeRepeaters(
        bmList: List<RawRepeater>,
        secondaryList: List<RawRepeater>,
    ): List<RawRepeater> {
        val byKey = LinkedHashMap<String, RawRepeater>(bmList.size + secondaryList.size)
        for (r in secondaryList) {
            byKey["${r.callsign}_${r.band}"] = r
        }
        for (bm in bmList) {
            val key = "${bm.callsign}_${bm.band}"
            val existing = byKey[key]
            // On a match, the secondary row keeps its band, isFm, ctcss, locator and keeper, while
            // DMR data wins for id, coordinates, master and last-seen time. For example, a UK FM
            // row with colour code 0 merged with a DMR row carrying code 1 ends up with isFm and
            // isDmr both true, colour code 1 and network "BrandMeister".
            byKey[key] = when {
                // If the DMR list itself holds two devices with the same key, the second one
                // merges over the first as "existing".
                existing == null -> bm
                else -> existing.copy(
                    bmId = bm.bmId,
                    city = bm.city.ifBlank { existing.city },
                    isDmr = true,
                    rxMHz = bm.rxMHz.takeIf { it > 0 } ?: existing.rxMHz,
                    txMHz = bm.txMHz.takeIf { it > 0 } ?: existing.txMHz,
                    colorCode = bm.colorCode.takeIf { it > 0 } ?: existing.colorCode,
                    network = "BrandMeister",
                    lastKnownMaster = bm.lastKnownMaster,
                    lat = bm.lat,
                    lng = bm.lng,
                    lastSeen = bm.lastSeen,
                )
            }
        }
        return byKey.values.toList()
    }

    /**
     * Downloads the UK CSV list and keeps only operational or reduced-output duplex repeaters on
     * the two classified bands. Columns are read by fixed index, and rows with fewer than 19
     * fields are dropped.
     */
    fun loadUkRepeaterCatalog(forceRefresh: Boolean): List<RawRepeater> {
        val now = System.currentTimeMillis()
        val UK_TTL_MS = 15L * 60 * 1000L
        // A forced refresh skips reading the cache but still stores the new list. An empty cached
        // list is never served.
        if (!forceRefresh) cachedUk?.takeIf { it.isNotEmpty() && now - cachedUkAtMs < UK_TTL_MS }?.let { return it }

        val url = URL("https://ukrepeater.net/csvcreate8.php")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("User-Agent", "LorlaDex-Android/1.0")
        }
        return try {
            // This return runs inside try, so finally still disconnects. A non-2xx response leaves
            // the cache untouched, and IO errors propagate to the caller's runCatching.
            if (conn.responseCode !in 200..299) return emptyList()

            val list = ArrayList<RawRepeater>(1100)
            BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 32_768).use { br ->
                br.readLine() // header
                while (true) {
                    val line = br.readLine() ?: break
                    if (line.isBlank()) continue
                    val cols = line.split(',')
                    if (cols.size < 19) continue

                    val status = cols[18].trim().uppercase(Locale.US)
                    // The status comparison is on the uppercased column, so "Operational" also
                    // passes.
                    if (status != "OPERATIONAL" && status != "REDUCED OUTPUT") continue

                    val callsign = cols[1].trim().uppercase(Locale.US)
                    if (callsign.isBlank()) continue

                    val rxMHz = cols[4].trim().toDoubleOrNull() ?: continue
                    val txMHz = cols[5].trim().toDoubleOrNull() ?: continue
                    // Band comes from column 4. A frequency outside both ranges, such as 50.5 MHz,
                    // drops the row.
                    val band = classifyBand(rxMHz) ?: continue

                    // Skip simplex entries where RX and TX are (nearly) the same
                    if (abs(rxMHz - txMHz) < 0.05) continue

                    // Mode letters: 'A' marks analog, 'M' marks DMR
                    val toneOrMode = cols[8].trim().uppercase(Locale.US)
                    // A CTCSS tone or a positive colour code implies FM or DMR even when the mode
                    // letters are missing. A row that shows neither mode is skipped.
                    val ctcss = cols[13].trim()
                    val colorCode = cols[14].trim().toIntOrNull() ?: 0
                    val isFm = toneOrMode.contains('A') || ctcss.isNotBlank()
                    val isDmr = toneOrMode.contains('M') || colorCode > 0
                    if (!isFm && !isDmr) continue

                    val lat = cols[16].trim().toDoubleOrNull() ?: continue
                    val lng = cols[17].trim().toDoubleOrNull() ?: continue
                    // Out-of-range coordinates are rejected. The exact 0,0 point is treated as
                    // missing.
                    if (lat !in -90.0..90.0 || lng !in -180.0..180.0) continue
                    if (lat == 0.0 && lng == 0.0) continue

                    val locator = cols[9].trim().uppercase(Locale.US)
                    // City names are normalized to single-spaced title case.
                    val city = formatPlaceName(cols[10].trim())
                    val keeper = cols[15].trim().uppercase(Locale.US)
                    // The network label follows the detected modes, for example "DMR / FM" when
                    // both are present.
                    val network = when {
                        isDmr && isFm -> "DMR / FM"
                        isDmr         -> "DMR"
                        else          -> "FM"
                    }

                    list += RawRepeater(
                        callsign = callsign,
                        city = city,
                        band = band,
                        isDmr = isDmr,
                        isFm = isFm,
                        rxMHz = rxMHz,
                        txMHz = txMHz,
                        colorCode = colorCode,
                        ctcss = ctcss,
                        network = network,
                        locator = locator,
                        keeper = keeper,
                        lat = lat,
                        lng = lng,
                    )
                }
            }

            // Only a non-empty parse replaces the cache, so an empty download leads to another
            // fetch on the next call.
            if (list.isNotEmpty()) {
                cachedUk = list
                cachedUkAtMs = System.currentTimeMillis()
            }
            list
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Streams the DMR device array and keeps devices with a parsable transmit frequency on a
     * classified band, a 6-digit id, a callsign and usable coordinates. It uses the same cache and
     * disconnect rules as the UK loader.
     */
    fun loadBrandMeisterCatalog(forceRefresh: Boolean): List<RawRepeater> {
        val now = System.currentTimeMillis()
        val BM_TTL_MS = 15L * 60 * 1000L
        if (!forceRefresh) cachedBm?.takeIf { it.isNotEmpty() && now - cachedBmAtMs < BM_TTL_MS }?.let { return it }

        val url = URL("https://api.brandmeister.network/v2/device")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 25_000
            setRequestProperty("User-Agent", "LorlaDex-Android/1.0")
            setRequestProperty("Accept", "application/json")
        }

        return try {
            if (conn.responseCode !in 200..299) return emptyList()

            // Stream-parse one device at a time instead of loading the whole array.
            val list = ArrayList<RawRepeater>(3_000)
            JsonReader(
                BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 32_768),
            ).use { reader ->
                reader.beginArray()
                while (reader.hasNext()) {
                    // These fields reset for every device. NaN marks coordinates that were absent
                    // or unreadable.
                    var id = 0
                    var callsign = ""
                    var city = ""
                    var txFreqStr = ""
                    var rxFreqStr = ""
                    var colorCode = 0
                    var lat = Double.NaN
                    var lng = Double.NaN
                    var lastKnownMaster = 0
                    var lastSeen = ""

                    reader.beginObject()
                    while (reader.hasNext()) {
                        // Unknown keys are skipped with skipValue so that the reader stays aligned
                        // on the next name.
                        when (reader.nextName()) {
                            "id" -> id = readSafeInt(reader)
                            "callsign" -> callsign = readSafeString(reader).trim().uppercase(Locale.US)
                            "city" -> city = readSafeString(reader).trim()
                            "tx" -> txFreqStr = readSafeString(reader).trim()
                            "rx" -> rxFreqStr = readSafeString(reader).trim()
                            "colorcode" -> colorCode = readSafeInt(reader)
                            "lat" -> lat = readSafeDouble(reader)
                            "lng" -> lng = readSafeDouble(reader)
                            "last_seen" -> lastSeen = readSafeString(reader).trim()
                            "lastKnownMaster" -> lastKnownMaster = readSafeInt(reader)
                            else -> reader.skipValue()
                        }
                    }
                    // The object is closed before any validation. That way, a continue below
                    // leaves the reader at the next array element.
                    reader.endObject()

                    val txMHz = txFreqStr.toDoubleOrNull() ?: continue
                    // An unparsable rx string falls back to the tx value, giving an entry whose
                    // two frequencies are equal.
                    val rxMHz = rxFreqStr.toDoubleOrNull() ?: txMHz
                    val band = classifyBand(txMHz) ?: continue
                    // Ids outside 100000 to 999999 are dropped, so a missing id, which stays 0, is
                    // rejected too.
                    if (id !in 100_000..999_999 || callsign.isBlank()) continue
                    if (lat.isNaN() || lng.isNaN() || lat !in -90.0..90.0 || lng !in -180.0..180.0) continue
                    if (lat == 0.0 && lng == 0.0) continue

                    // The repeater's transmit frequency is what the user receives on, and vice versa.
                    list += RawRepeater(
                        bmId = id,
                        callsign = callsign,
                        city = city.trim(',', ' '),
                        band = band,
                        isDmr = true,
                        isFm = false,
                        rxMHz = txMHz,
                        txMHz = if (rxMHz > 0) rxMHz else txMHz,
                        colorCode = colorCode,
                        network = "BrandMeister",
                        lastKnownMaster = lastKnownMaster,
                        lat = lat,
                        lng = lng,
                        lastSeen = lastSeen,
                    )
                }
                reader.endArray()
            }

            if (list.isNotEmpty()) {
                cachedBm = list
                cachedBmAtMs = System.currentTimeMillis()
            }
            list
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Streams the worldwide JSON list, where frequency and offset are in Hz. It keeps duplex DMR
     * or FM entries on a classified band with usable coordinates, and uses the same cache and
     * disconnect rules as the other loaders.
     */
    fun loadHearHamCatalog(forceRefresh: Boolean): List<RawRepeater> {
        val now = System.currentTimeMillis()
        val HAM_TTL_MS = 15L * 60 * 1000L
        if (!forceRefresh) cachedGlobal?.takeIf { it.isNotEmpty() && now - cachedGlobalAtMs < HAM_TTL_MS }?.let { return it }

        val url = URL("https://hearham.com/api/repeaters/v1")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 25_000
            setRequestProperty("User-Agent", "LorlaDex-Android/1.0")
            setRequestProperty("Accept", "application/json")
        }

        return try {
            if (conn.responseCode !in 200..299) return emptyList()

            val list = ArrayList<RawRepeater>(18_000)
            JsonReader(
                BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 32_768),
            ).use { reader ->
                reader.beginArray()
                while (reader.hasNext()) {
                    var callsign = ""
                    var city = ""
                    // Starting at 0.0 means a missing frequency fails the <= 0 check. An
                    // unreadable one arrives as NaN and is caught separately.
                    var frequencyHz = 0.0
                    var offsetHz = 0.0
                    var mode = ""
                    var group = ""
                    var encode = ""
                    var lat = Double.NaN
                    var lng = Double.NaN

                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "callsign" -> callsign = readSafeString(reader).trim().uppercase(Locale.US)
                            "city" -> city = readSafeString(reader).trim()
                            "frequency" -> frequencyHz = readSafeDouble(reader)
                            "offset" -> offsetHz = readSafeDouble(reader)
                            "mode" -> mode = readSafeString(reader).trim()
                            "group" -> group = readSafeString(reader).trim()
                            "encode" -> encode = readSafeString(reader).trim()
                            "latitude" -> lat = readSafeDouble(reader)
                            "longitude" -> lng = readSafeDouble(reader)
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()

                    if (callsign.isBlank() || frequencyHz.isNaN() || frequencyHz <= 0) continue

                    // Example: 145600000 Hz becomes 145.6 MHz, which is in VHF.
                    val rxMHz = frequencyHz / 1_000_000.0
                    val band = classifyBand(rxMHz) ?: continue

                    // Require an explicit repeater shift; skip simplex links ("none" or missing offset).
                    if (offsetHz.isNaN() || abs(offsetHz) < 50_000) continue
                    // The offset is signed: 145600000 plus -600000 gives a transmit frequency of
                    // 145.0 MHz.
                    val txFrequencyHz = frequencyHz + offsetHz
                    val txMHz = txFrequencyHz / 1_000_000.0

                    if (lat.isNaN() || lng.isNaN() || lat !in -90.0..90.0 || lng !in -180.0..180.0) continue
                    if (lat == 0.0 && lng == 0.0) continue

                    val modeUpper = mode.uppercase(Locale.US)
                    val groupUpper = group.uppercase(Locale.US)
                    // DMR can be signalled by either mode or group. FM matches any mode containing
                    // "FM", such as "NFM". An entry can set both flags.
                    val isDmr = modeUpper.contains("DMR") || groupUpper.contains("DMR")
                    val isFmAnalog = modeUpper.contains("FM") || modeUpper == "ANALOG" || modeUpper == "ANALOGUE"
                    if (!isDmr && !isFmAnalog) continue

                    // Blank, zero and "None" tone values all collapse to an empty string. The tone
                    // is kept only for FM entries.
                    val eiaTone = encode.takeIf { tone ->
                        tone.isNotBlank() && tone != "0" && tone != "0.0" && !tone.equals("None", ignoreCase = true)
                    } ?: ""

                    list += RawRepeater(
                        callsign = callsign,
                        city = city,
                        band = band,
                        isDmr = isDmr,
                        isFm = isFmAnalog,
                        rxMHz = rxMHz,
                        txMHz = txMHz,
                        ctcss = if (isFmAnalog) eiaTone else "",
                        network = group.ifBlank { if (isDmr) "DMR" else "FM" },
                        lat = lat,
                        lng = lng,
                    )
                }
                reader.endArray()
            }

            if (list.isNotEmpty()) {
                cachedGlobal = list
                cachedGlobalAtMs = System.currentTimeMillis()
            }
            list
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Both ranges are inclusive: 145.6 gives VHF, 439.0 gives UHF, and anything from 174 to 400
     * MHz or outside those ranges gives null. Every loader drops a row that gets null.
     */
    fun classifyBand(freqMHz: Double): String? = when (freqMHz) {
        in 136.0..174.0   -> "VHF"
        in 400.0..480.0   -> "UHF"
        else              -> null
    }

    /**
     * Collapses runs of whitespace and title-cases each space-separated word. For example, "
     * STOKE-ON-TRENT  " becomes "Stoke-on-trent", because hyphens do not split words. Blank input
     * returns "".
     */
    fun formatPlaceName(raw: String): String {
        val collapsed = raw.replace(Regex("\\s+"), " ").trim()
        if (collapsed.isEmpty()) return ""
        return collapsed.split(' ').joinToString(" ") { word ->
            word.lowercase(Locale.US).replaceFirstChar { ch ->
                ch.titlecase(Locale.US)
            }
        }
    }

    /**
     * Reads any scalar as text and always consumes exactly one value. A numeric value keeps its
     * written form, a boolean becomes "true" or "false", and null, the literal string "null",
     * objects and arrays all become "".
     */
    fun readSafeString(reader: JsonReader): String {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                ""
            }
            JsonToken.STRING -> reader.nextString().takeIf { it != "null" } ?: ""
            JsonToken.NUMBER -> reader.nextString().takeIf { it != "null" } ?: ""
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            else -> {
                reader.skipValue()
                ""
            }
        }
    }

    /**
     * Consumes exactly one value and returns 0 for null, non-numeric text, objects and arrays. If
     * a number does not read as an int, the catch reads it as a double and truncates toward zero.
     */
    fun readSafeInt(reader: JsonReader): Int {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                0
            }
            JsonToken.NUMBER -> try {
                reader.nextInt()
            } catch (_: Exception) {
                reader.nextDouble().toInt()
            }
            JsonToken.STRING -> reader.nextString().trim().toIntOrNull() ?: 0
            else -> {
                reader.skipValue()
                0
            }
        }
    }

    /**
     * NaN is the sentinel for missing or unparsable values, and callers test it with isNaN.
     * Numeric strings such as "51.5" are accepted.
     */
    fun readSafeDouble(reader: JsonReader): Double {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                Double.NaN
            }
            JsonToken.NUMBER -> reader.nextDouble()
            JsonToken.STRING -> reader.nextString().trim().toDoubleOrNull() ?: Double.NaN
            else -> {
                reader.skipValue()
                Double.NaN
            }
        }
    }

    /**
     * Great-circle distance on a sphere of radius 6371 km. For example, two equator points 1° of
     * longitude apart come out at about 111.2 km.
     */
    fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadiusKm = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        // Rounding can push a slightly above 1 for nearly opposite points. The clamp stops sqrt
        // and asin from returning NaN.
        val c = asin(sqrt(a.coerceIn(0.0, 1.0))) * 2
        return earthRadiusKm * c
    }

    /**
     * Initial great-circle bearing from the first point to the second, measured clockwise from
     * north.
     */
    fun bearingDegrees(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val φ1 = Math.toRadians(lat1)
        val φ2 = Math.toRadians(lat2)
        val Δλ = Math.toRadians(lon2 - lon1)
        val y = sin(Δλ) * cos(φ2)
        val x = cos(φ1) * sin(φ2) - sin(φ1) * cos(φ2) * cos(Δλ)
        // atan2 gives -180 to 180 degrees. Adding 360 and taking the remainder maps this to 0 up
        // to 360, so a target due west reads 270 rather than -90.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }
}
