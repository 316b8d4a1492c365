/*
 * Holds one repeater's details with its distance and bearing, and derives miles and an eight-point
 * compass direction from them.
 */
package com.lorladex.app.model

data class NearbyRepeater(
    val key: String,
    val bmId: Int? = null,
    val callsign: String,
    val city: String,
    val band: String,
    val isDmr: Boolean,
    val isFm: Boolean,
    val rxFreq: String,
    val txFreq: String,
    val colorCode: Int = 0,
    val ctcss: String = "",       // CTCSS/PL tone
    val network: String = "",
    val locator: String = "",     // Maidenhead grid square
    val keeper: String = "",      // repeater keeper/owner
    val lastKnownMaster: Int = 0,  // last known master ID
    val lat: Double,
    val lng: Double,
    val distanceKm: Double,
    val bearingDeg: Double,
    val lastSeen: String = "",
    val staticTalkgroups: List<Any>? = null,
) {
    /**
     * Converts kilometres to miles, so 10 km gives about 6.21.
     */
    val distanceMiles: Double get() = distanceKm * 0.621371

    val compassDirection: String get() {
        val dirs = arrayOf("N","NE","E","SE","S","SW","W","NW")
        val bearing = ((bearingDeg % 360) + 360) % 360  // normalize to 0-360
        // Adding 22.5 centres each 45-degree sector on its direction: 350 gives 372.5 / 45 = 8,
        // which % 8 wraps back to N.
        val sector = ((bearing + 22.5) / 45.0).toInt() % 8
        return dirs[sector]
    }
}
