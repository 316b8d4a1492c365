/*
 * Holds one immutable snapshot of everything the screen shows: the programmed channel, the radio
 * module state, stored user settings, the live talkgroup stream, nearby-repeater search results,
 * the talkgroup name directory and update progress. The view model swaps in a new copy on each
 * change, so the defaults here are the state before any source has reported.
 */
package com.lorladex.app.ui

import com.lorladex.app.model.DeviceLocation
import com.lorladex.app.model.InterphoneChannel
import com.lorladex.app.model.LiveTransmission
import com.lorladex.app.model.NearbyRepeater
import com.lorladex.app.model.RadioModuleState
import com.lorladex.app.model.RepeaterInfo
import com.lorladex.app.model.StreamStatus
import com.lorladex.app.network.AppUpdateState

/**
 * talkgroupDirectory starts as DEFAULT_TALKGROUPS, so names resolve before any cache or network
 * load. loadingTalkgroupsForKey names the nearby repeater whose static talkgroups are being
 * fetched, or is null.
 */
data class LorlaDexUiState(
    val channel: InterphoneChannel = InterphoneChannel(),
    val repeaterInfo: RepeaterInfo? = null,
    val radioState: RadioModuleState = RadioModuleState.STANDBY,
    val micGainDb: Int = 0,
    val transmitTimeoutSec: Int = 60,
    val userCallsign: String = "",
    /** DMR radio ID, null when unknown. */
    val userDmrId: Int? = null,
    val userOperatorName: String = "",
    val accessibilityEnabled: Boolean = false,
    val streamStatus: StreamStatus = StreamStatus.DISCONNECTED,
    val streamStatusText: String = "Connecting...",
    val activeCaller: LiveTransmission? = null,
    val recentTransmissions: List<LiveTransmission> = emptyList(),
    val deviceLocation: DeviceLocation? = null,
    val nearbyRepeaters: List<NearbyRepeater> = emptyList(),
    val isLoadingRepeaters: Boolean = false,
    val repeatersStatusText: String = "",
    val repeatersError: String? = null,
    val loadingTalkgroupsForKey: String? = null,
    val talkgroupDirectory: Map<Int, String> = DEFAULT_TALKGROUPS,
    val isLoadingTalkgroupDirectory: Boolean = false,
    val updateState: AppUpdateState = AppUpdateState(),
)
