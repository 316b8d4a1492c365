/*
 * Holds one radio channel's settings as an immutable value: repeater callsign, transmit and
 * receive frequencies, colour code, timeslot, talkgroup, power and detection time, each with a
 * default.
 */
package com.lorladex.app.model

/**
 * Frequencies, colour code and power are kept as text, while timeslot and talkgroup are numbers;
 * repeaterId alone may be null.
 */
data class InterphoneChannel(
    val rawTitle: String = "GB7PS(UHF)",
    val repeaterCallsign: String = "GB7PS",
    val txFreq: String = "430.662500",
    val rxFreq: String = "439.662500",
    val colorCode: String = "7",
    val timeSlot: Int = 0,
    val ctcss: String = "",
    val isAnalogFm: Boolean = false,
    val power: String = "Low power",
    val contactRaw: String = "Group 91",
    val talkgroupId: Int = 91,
    val talkgroupName: String = "",
    val repeaterId: Int? = 234240,
    val detectedAtMs: Long = 0L,
    val isLiveFromInterphone: Boolean = false,
    val macrosConfigured: Boolean = false,
)
