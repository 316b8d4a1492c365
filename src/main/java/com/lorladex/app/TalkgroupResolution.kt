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

/**
 * A number resolves to itself, named from the directory when listed. Text only lists the names
 * that contain it, ignoring case, for the user to pick one; an empty query resolves to nothing.
 */
fun resolveTalkgroup(query: String, directory: Map<Int, String>): TalkgroupResolution {
    val clean = query.trim()
    if (clean.isEmpty()) return TalkgroupResolution()
    if (clean.all { it.isDigit() }) {
        // Zero and numbers too large for Int are not talkgroups, so they resolve to nothing.
        val id = clean.toIntOrNull()?.takeIf { it > 0 }
        return TalkgroupResolution(id, id?.let { directory[it] }.orEmpty(), isNumericQuery = true)
    }
    val matches = directory.filterValues { it.contains(clean, ignoreCase = true) }
        .map { (id, name) -> TalkgroupOption(id, name) }
    return TalkgroupResolution(matches = matches)
}
