/*
 * Checks resolveTalkgroup against a three-entry directory: text that is a number resolves to that
 * number, named when it is listed. Other text lists the entries whose names match, ignoring case,
 * and blank or unmatched text gives an empty TalkgroupResolution.
 */
package com.lorladex.app

import org.junit.Assert.assertEquals
import org.junit.Test

class TalkgroupResolutionTest {
    private val directory = mapOf(91 to "World-wide", 235 to "UK Call", 2350 to "UK Calling")

    @Test
    fun numberResolvesToItselfNamedWhenListed() {
        // Surrounding spaces are trimmed before parsing.
        assertEquals(TalkgroupResolution(2350, "UK Calling", isNumericQuery = true), resolveTalkgroup(" 2350 ", directory))
        assertEquals(TalkgroupResolution(4000, "", isNumericQuery = true), resolveTalkgroup("4000", directory))
        // Zero is numeric but gives no talkgroup.
        assertEquals(TalkgroupResolution(isNumericQuery = true), resolveTalkgroup("0", directory))
    }

    @Test
    fun textOnlyListsMatchingNames() {
        val options = listOf(TalkgroupOption(235, "UK Call"), TalkgroupOption(2350, "UK Calling"))
        assertEquals(TalkgroupResolution(matches = options), resolveTalkgroup("uk call", directory))
        assertEquals(TalkgroupResolution(), resolveTalkgroup("Mars", directory))
        assertEquals(TalkgroupResolution(), resolveTalkgroup("  ", directory))
    }
}
