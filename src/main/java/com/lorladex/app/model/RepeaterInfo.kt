/*
 * Holds one repeater's identity, frequencies, hardware, link and talkgroups, with every field
 * required and no defaults.
 */
package com.lorladex.app.model

data class RepeaterInfo(
    val id: Int,
    val callsign: String,
    val city: String,
    val hardware: String,
    val firmware: String,
    val tx: String,
    val rx: String,
    val colorCode: Int,
    val lastKnownMaster: Int,
    val linkName: String,
    val lastSeen: String,
    val staticTalkgroups: List<Any>,
)
