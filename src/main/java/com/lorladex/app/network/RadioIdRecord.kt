/*
 * Holds one parsed entry, with trimmed fields and empty strings for missing values.
 */
package com.lorladex.app.network

data class RadioIdRecord(
    val id: Int,
    val callsign: String,
    val fullName: String,
    val city: String,
    val state: String,
    val country: String,
) {
    /**
     * Drops blank and repeated parts, so city Monaco, a blank state and country Monaco give
     * Monaco.
     */
    val locationLabel: String
        get() = listOf(city, state, country)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(", ")
}
