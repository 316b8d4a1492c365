/*
 * Pairs a position fix with its label and turns latitude and longitude into a six-character
 * Maidenhead locator. The grid is computed on each read of gridLocator from lat and lng alone.
 */
package com.lorladex.app.model

data class DeviceLocation(
    val lat: Double,
    val lng: Double,
    val accuracyMeters: Float?,
    val label: String
) {
    val gridLocator: String get() = toMaidenheadGrid(lat, lng)

    companion object {
        fun toMaidenheadGrid(lat: Double, lng: Double): String {
            if (!lat.isFinite() || !lng.isFinite()) return ""

            // Shifting to 0–360 and 0–180 makes every index non-negative; the clamps keep exactly
            // 180 or 90 inside the last field.
            var adjLon = lng + 180.0
            var adjLat = lat + 90.0

            adjLon = adjLon.coerceIn(0.0, 359.999999)
            adjLat = adjLat.coerceIn(0.0, 179.999999)

            val fieldLonIdx = (adjLon / 20.0).toInt().coerceIn(0, 17)
            val fieldLatIdx = (adjLat / 10.0).toInt().coerceIn(0, 17)

            adjLon -= fieldLonIdx * 20.0
            adjLat -= fieldLatIdx * 10.0

            val sqLonIdx = (adjLon / 2.0).toInt().coerceIn(0, 9)
            val sqLatIdx = (adjLat / 1.0).toInt().coerceIn(0, 9)

            adjLon -= sqLonIdx * 2.0
            adjLat -= sqLatIdx * 1.0

            // Subsquares are 5 minutes of longitude and 2.5 of latitude, so a 2-degree by 1-degree
            // remainder spans 24 steps each way.
            val subLonIdx = (adjLon * 12.0).toInt().coerceIn(0, 23)
            val subLatIdx = (adjLat * 24.0).toInt().coerceIn(0, 23)

            // Fields and subsquares are letters from 'A', squares digits from '0'. For example,
            // lat 0 and lng 0 give "JJ00AA".
            return buildString(6) {
                append('A' + fieldLonIdx)
                append('A' + fieldLatIdx)
                append('0' + sqLonIdx)
                append('0' + sqLatIdx)
                append('A' + subLonIdx)
                append('A' + subLatIdx)
            }
        }
    }
}
