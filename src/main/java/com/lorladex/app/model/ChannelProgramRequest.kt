/*
 * Holds what is needed to program one radio channel and derives the forms the write step uses. MHz
 * text becomes whole-Hz strings through cleanMhzString then mhzToHzString, and isDmr alone picks
 * the target channel.
 */
package com.lorladex.app.model

import java.util.Locale

data class ChannelProgramRequest(
    val channelName: String,
    val callsign: String,
    val band: String,
    val isDmr: Boolean,
    val rxFreqMHz: String,
    val txFreqMHz: String,
    val isHighPower: Boolean = false,
    val colorCode: Int,
    val timeSlot: Int,
    val talkgroupId: Int,
    val talkgroupName: String = "",
    val ctcss: String = "",
    val bmRepeaterId: Int? = null
) {
    val rxFreqHz: String get() = mhzToHzString(rxFreqMHz)
    val txFreqHz: String get() = mhzToHzString(txFreqMHz)

    /**
     * DMR goes to channel 1, anything else to channel 9; for 9 the index is 8 and the label is
     * "09".
     */
    val targetChannelNumber: Int get() = if (isDmr) 1 else 9
    val targetChannelIndex: Int get() = targetChannelNumber - 1
    val targetChannelLabel: String get() = String.format(Locale.US, "%02d", targetChannelNumber)

    val ctcssOptionLabel: String
        get() {
            val hzValue = ctcss.trim().removeSuffix("Hz").removeSuffix("hz").trim().toDoubleOrNull()
            return if (hzValue != null) String.format(Locale.US, "%.1fHz", hzValue) else ""
        }

    companion object {
        fun cleanMhzString(raw: String): String {
            val matchPattern = Regex("\\d+(?:\\.\\d+)?")
            return matchPattern.find(raw.trim())?.value ?: ""
        }

        fun mhzToHzString(mhz: String): String {
            val cleaned = cleanMhzString(mhz)
            // For example, "145.5 MHz" cleans to "145.5" and gives "145500000"; text with no
            // number gives an empty string.
            val value = cleaned.toDoubleOrNull() ?: return ""
            return kotlin.math.round(value * 1_000_000.0).toLong().toString()
        }
    }
}
