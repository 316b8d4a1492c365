package com.lorladex.app.model

data class LiveTransmission(
    val sessionId: String,
    val event: String,              // e.g. "Session-Start" | "Session-Update"
    val sourceId: Int,              // DMR ID
    val sourceCall: String,         // callsign
    val sourceName: String,
    val talkerAlias: String,
    val destinationId: Int,         // talkgroup ID
    val destinationName: String,    // talkgroup name
    val linkCall: String,
    val slot: Int,                  // timeslot
    val startEpoch: Long,
    val stopEpoch: Long,
    val receivedAtMs: Long = System.currentTimeMillis(),
) {
    /**
     * Active only for a start or update event, matched ignoring case, whose stopEpoch is still
     * zero.
     */
    val isActive: Boolean get() =
        (event.equals("Session-Start", ignoreCase = true) ||
         event.equals("Session-Update", ignoreCase = true)) &&
        stopEpoch == 0L

    /**
     * Null unless both epochs are set and stop follows start; start 100, stop 160 gives 60.
     */
    val durationSec: Long? get() =
        if (stopEpoch > startEpoch && startEpoch > 0) stopEpoch - startEpoch else null

    /**
     * Returns the person's name to display.
     * Priority: sourceName if not blank, otherwise talkerAlias with callsign, DMR ID and "DMR ID" label stripped.
     */
    val displayPersonName: String get() {
        // If the alias held only callsign, ID and label, the result is an empty string.
        if (sourceName.isNotBlank()) return sourceName
        // Strip callsign + DMR ID from talkerAlias to get person name
        return talkerAlias
            .replace(sourceCall, "", ignoreCase = true)
            .replace(sourceId.toString(), "")
            .replace(Regex("(?i)DMR\\s*ID\\s*:?"), "")
            .trim(' ', '-', '·', ':', '|', ',')
    }

    /**
     * Subtitle for the transmitter row: just the display name.
     */
    val displaySubtitle: String get() = displayPersonName

    /**
     * Country name looked up from the DMR ID and callsign.
     */
    val displayCountry: String get() = DmrCountryLookup.lookup(sourceId, sourceCall)
}
