package com.lorladex.app

/**
 * The defaults describe an unresolved query: a null id, an empty name and no matches.
 */
data class TalkgroupResolution(
    val resolvedId: Int? = null,
    val resolvedName: String = "",
    val isNumericQuery: Boolean = false,
    val matches: List<TalkgroupOption> = emptyList()
)

/** One talkgroup that a typed name matches. */
data class TalkgroupOption(val id: Int, val name: String)
