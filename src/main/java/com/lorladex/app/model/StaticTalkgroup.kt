/*
 * Pairs a talkgroup with its slot, both kept as strings.
 */
package com.lorladex.app.model

data class StaticTalkgroup(
    val talkgroup: String,
    val slot: String,
)
