package com.lorladex.app.model

/** The state of the BrandMeister Last Heard stream for the channel's talkgroup. */
enum class StreamStatus { DISCONNECTED, CONNECTING, LIVE, ERROR }
