package com.lorladex.app.ui

/**
 * linkedMapOf keeps insertion order, so iterating this map yields talkgroups in the order written
 * here.
 */
val DEFAULT_TALKGROUPS: Map<Int, String> = linkedMapOf(
    9 to "Local",
    91 to "World-wide",
    92 to "Europe",
    93 to "North America",
    235 to "UK Call - QSY to 2351 or 2352",
    2350 to "UK Calling",
    2351 to "UK Wide 1",
    2352 to "UK Wide 2",
    2353 to "UK Wide 3",
    2354 to "UK Midlands",
    2355 to "UK Scotland",
    2356 to "UK Wales",
    2357 to "UK Northern Ireland",
    2358 to "UK South",
    2359 to "UK North",
    9990 to "Parrot (Audio Test)",
)
