/*
 * Drives the main screen by merging several sources into one LorlaDexUiState flow. Those sources
 * are the persisted settings and current channel from ChannelStore, the radio module state from
 * RadioStateMonitor, a live talkgroup stream and lookups from BrandMeisterClient, nearby-repeater
 * searches, and update checks and downloads. Every change goes through _uiState.update with
 * copy(), so edits from separate coroutines are applied atomically rather than lost. A channel
 * change restarts or stops the stream and refreshes repeater info. Stream events count only for
 * the selected talkgroup and are logged as received transmissions while the radio reports RECEIVE,
 * with caller details filled in from a per-session cache.
 */
package com.lorladex.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorladex.app.location.DeviceLocationHelper
import com.lorladex.app.model.ChannelProgramRequest
import com.lorladex.app.model.LiveTransmission
import com.lorladex.app.model.NearbyRepeater
import com.lorladex.app.model.RadioModuleState
import com.lorladex.app.monitor.ChannelStore
import com.lorladex.app.monitor.RadioStateMonitor
import com.lorladex.app.network.AppUpdateClient
import com.lorladex.app.network.BrandMeisterClient
import com.lorladex.app.network.RepeaterDirectoryClient
import com.lorladex.app.network.UpdateCheckResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Built-in talkgroup names, kept in insertion order. loadTalkgroupDirectory copies them first and
 * lets cached or fetched names override matching IDs, so these stay available when the network
 * list is empty or lacks an ID.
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

/**
 * The private vars below hold stream and session bookkeeping that is not part of the UI state. The
 * jobs are cancelled and replaced rather than run side by side.
 */
class LorlaDexViewModel(application: Application) : AndroidViewModel(application) {
    private val bmClient = BrandMeisterClient()
    private val directoryClient = RepeaterDirectoryClient()
    private val updateClient = AppUpdateClient()
    private val radioStateMonitor = RadioStateMonitor(application)
    private val _uiState = MutableStateFlow(LorlaDexUiState())
    val uiState: StateFlow<LorlaDexUiState> = _uiState.asStateFlow()
    private var updateCheckJob: Job? = null
    private var updateDownloadJob: Job? = null

    // Talkgroup the stream was last started for. startStreamFor returns early when it matches, and
    // it is cleared for FM channels and by reconnectStream to force a restart.
    private var activeStreamTg: Int? = null
    private var nearbySearchJob: Job? = null
    // Session most recently logged by recordReceivedTransmission. Together with lastReceiveEndedMs
    // it lets an end-of-transmission event be accepted for up to 3 s after RECEIVE ends.
    private var lastReceivedSessionId: String? = null
    // Latest active call on the selected talkgroup, with blank caller fields filled in. It is
    // logged as soon as the radio enters RECEIVE, so a call the stream reported first is still
    // recorded.
    private var latestStreamActiveTx: LiveTransmission? = null
    // Maps a source radio ID to its (callsign, name) pair. Entries are only added or replaced, and
    // later events with a blank callsign or name are filled from here.
    private val sessionCallerCache = mutableMapOf<Int, Pair<String, String>>()
    // Time the radio last left RECEIVE, in epoch milliseconds; 0 until that first happens.
    private var lastReceiveEndedMs: Long = 0L
    private var activeCallerTimeoutJob: Job? = null
    private var repeaterInfoJob: Job? = null
    // Repeater ID whose info was last requested. It is reset to null when the fetch returns
    // nothing, so the next call retries.
    private var lastFetchedRepeaterId: Int? = null

    // Saved settings are loaded before the collectors below subscribe to ChannelStore.
    init {
        ChannelStore.loadSaved(application)
        refreshAccessibilityStatus()
        radioStateMonitor.start()
        loadTalkgroupDirectory()

        // Silent update check shortly after start-up.
        viewModelScope.launch {
            // Runs 2.5 s after start-up. With manual=false, the status message stays as it was
            // unless an update is found.
            delay(2500L)
            checkForUpdates(manual = false)
        }

        // Each stored setting is mirrored into its own UI field by a separate collector. All five
        // collectors run for the life of viewModelScope.
        viewModelScope.launch {
            ChannelStore.micGainDb.collect { gainDb ->
                _uiState.update { it.copy(micGainDb = gainDb) }
            }
        }

        viewModelScope.launch {
            ChannelStore.transmitTimeoutSec.collect { timeout ->
                _uiState.update { it.copy(transmitTimeoutSec = timeout) }
            }
        }

        viewModelScope.launch {
            ChannelStore.userCallsign.collect { callsign ->
                _uiState.update { it.copy(userCallsign = callsign) }
            }
        }

        viewModelScope.launch {
            ChannelStore.userDmrId.collect { dmrId ->
                _uiState.update { it.copy(userDmrId = dmrId) }
            }
        }

        viewModelScope.launch {
            ChannelStore.userOperatorName.collect { operatorName ->
                _uiState.update { it.copy(userOperatorName = operatorName) }
            }
        }

        viewModelScope.launch {
            // wasReceiving is read before the update so that a transition out of RECEIVE can be
            // detected. Entering RECEIVE logs any pending active stream call. Leaving it stamps
            // the time used by the 3 s late-update window in handleIncomingTransmission.
            radioStateMonitor.state.collect { state ->
                val wasReceiving = _uiState.value.radioState == RadioModuleState.RECEIVE
                _uiState.update { it.copy(radioState = state) }
                if (state == RadioModuleState.RECEIVE) {
                    latestStreamActiveTx?.let { recordReceivedTransmission(it) }
                } else if (wasReceiving) {
                    lastReceiveEndedMs = System.currentTimeMillis()
                }
            }
        }

        viewModelScope.launch {
            // For an FM channel the stream is stopped and activeStreamTg is cleared, so a later
            // digital channel restarts the stream. For a digital channel a missing talkgroup name
            // is filled from the directory, then the stream is started; this does nothing if it is
            // already on that talkgroup. Repeater info is refreshed in both cases, and an FM
            // channel from selectNearbyRepeater carries a null repeaterId, which clears it.
            ChannelStore.channel.collect { channel ->
                _uiState.update { it.copy(channel = channel) }
                if (channel.isAnalogFm) {
                    activeStreamTg = null
                    bmClient.stopStream()
                } else {
                    backfillCurrentTalkgroupName(_uiState.value.talkgroupDirectory)
                    startStreamFor(channel.talkgroupId)
                }
                maybeFetchRepeaterInfo(channel.repeaterId)
            }
        }
    }

    // Shows the disk cache first. It then fetches the full list unless the cache has at least 100
    // entries and is under 24 hours (86,400,000 ms) old. A fetched list is merged over
    // DEFAULT_TALKGROUPS, written back to the cache and shown. An empty result only clears the
    // loading flag and keeps whatever directory is already shown.
    fun loadTalkgroupDirectory() {
        viewModelScope.launch {
            val cacheFile = File(getApplication<Application>().cacheDir, "bm_talkgroups.json")
            val cached = withContext(Dispatchers.IO) { readTalkgroupCache(cacheFile) }
            if (cached.isNotEmpty()) {
                val directory = DEFAULT_TALKGROUPS.toMutableMap().apply { putAll(cached) }
                _uiState.update { it.copy(talkgroupDirectory = directory) }
                backfillCurrentTalkgroupName(directory)
            }

            // A missing file counts as infinitely old, which forces a fetch. A fresh cache with
            // only 50 entries is also refetched, because of the size check below.
            val cacheAgeMs = if (cacheFile.exists()) System.currentTimeMillis() - cacheFile.lastModified() else Long.MAX_VALUE
            if (cached.size >= 100 && cacheAgeMs < 24L * 60L * 60L * 1000L) return@launch

            _uiState.update { it.copy(isLoadingTalkgroupDirectory = true) }
            val loaded = bmClient.fetchAllTalkgroups()
            if (loaded.isNotEmpty()) {
                val directory = DEFAULT_TALKGROUPS.toMutableMap().apply { putAll(loaded) }
                withContext(Dispatchers.IO) { writeTalkgroupCache(cacheFile, directory) }
                _uiState.update { it.copy(talkgroupDirectory = directory, isLoadingTalkgroupDirectory = false) }
                backfillCurrentTalkgroupName(directory)
            } else {
                _uiState.update { it.copy(isLoadingTalkgroupDirectory = false) }
            }
        }
    }

    // Fills talkgroupName only for a digital channel that has none. The conditions are checked
    // again inside update against the latest channel, so a channel that changed between the read
    // and the write never gets another talkgroup's name.
    fun backfillCurrentTalkgroupName(directory: Map<Int, String>) {
        val channel = _uiState.value.channel
        if (channel.isAnalogFm || channel.talkgroupName.isNotBlank()) return
        val name = directory[channel.talkgroupId].orEmpty()
        if (name.isNotBlank()) {
            _uiState.update {
                if (!it.channel.isAnalogFm && it.channel.talkgroupId == channel.talkgroupId && it.channel.talkgroupName.isBlank()) {
                    it.copy(channel = it.channel.copy(talkgroupName = name))
                } else it
            }
        }
    }

    // Expects a JSON object mapping decimal talkgroup IDs to names. Non-numeric keys and blank
    // names are skipped, and any read or parse error yields an empty map, which the caller treats
    // as no cache.
    fun readTalkgroupCache(file: File): Map<Int, String> {
        if (!file.exists()) return emptyMap()
        return try {
            val json = JSONObject(file.readText())
            buildMap {
                json.keys().forEach { key ->
                    val id = key.toIntOrNull() ?: return@forEach
                    val name = json.optString(key, "").trim()
                    if (name.isNotBlank()) put(id, name)
                }
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    // Writes the same ID-string-to-name shape that readTalkgroupCache reads. The whole merged
    // directory is stored, defaults included.
    fun writeTalkgroupCache(file: File, directory: Map<Int, String>) {
        try {
            val json = JSONObject()
            directory.forEach { (id, name) -> json.put(id.toString(), name) }
            file.writeText(json.toString())
        } catch (_: Exception) {
            // Directory cache is best-effort only.
        }
    }

    // Fetches static talkgroups for a nearby repeater at most once. It returns early if the key is
    // not in the list, the repeater has no bmId, it already has a list (even an empty one) or that
    // key is already loading. The result is written only to the matching repeater. The loading key
    // is cleared only if it still names this repeater, since a load for another key may have
    // started meanwhile.
    fun loadStaticTalkgroupsForRepeater(repeaterKey: String) {
        val current = _uiState.value.nearbyRepeaters.firstOrNull { it.key == repeaterKey } ?: return
        val bmId = current.bmId ?: return
        if (current.staticTalkgroups != null || _uiState.value.loadingTalkgroupsForKey == repeaterKey) return
        viewModelScope.launch {
            _uiState.update { it.copy(loadingTalkgroupsForKey = repeaterKey) }
            val tgs = bmClient.fetchRepeaterTalkgroups(bmId)
            _uiState.update { state ->
                state.copy(
                    nearbyRepeaters = state.nearbyRepeaters.map { repeater ->
                        if (repeater.key == repeaterKey) repeater.copy(staticTalkgroups = tgs) else repeater
                    },
                    loadingTalkgroupsForKey = if (state.loadingTalkgroupsForKey == repeaterKey) null else state.loadingTalkgroupsForKey
                )
            }
        }
    }

    fun refreshAccessibilityStatus() {
        val enabled = ChannelStore.isAccessibilityEnabled(getApplication())
        _uiState.update { it.copy(accessibilityEnabled = enabled) }
    }

    // Builds a digital channel from typed values. The callsign is trimmed and uppercased, with a
    // fixed fallback when blank; the contact becomes e.g. "Group 2350" and CTCSS is cleared.
    // Fields not listed, such as the frequencies, keep their current values. Saving through
    // ChannelStore updates the UI by way of the channel collector in init.
    fun applyManualChannel(callsign: String, talkgroupId: Int, repeaterId: Int?) {
        val cleanCallsign = callsign.trim().uppercase().ifBlank { "GB7PS" }
        val current = _uiState.value.channel
        val channel = current.copy(
            repeaterId = repeaterId,
            talkgroupId = talkgroupId,
            contactRaw = "Group $talkgroupId",
            repeaterCallsign = cleanCallsign,
            rawTitle = "$cleanCallsign(Manual)",
            ctcss = "",
            isAnalogFm = false,
            detectedAtMs = System.currentTimeMillis(),
            macrosConfigured = false
        )
        ChannelStore.updateChannel(getApplication(), channel)
    }

    // Blank request fields fall back to current values: callsign, RX/TX frequency and repeater ID.
    // rawTitle is set only when the current one is blank. A time slot outside 1..2 becomes 2, the
    // colour code is clamped to 0..15 (20 becomes 15), and a blank talkgroup name is looked up in
    // the directory. The slot is remembered per callsign before the channel is saved.
    fun applyDigitalChannelEdit(request: ChannelProgramRequest) {
        val current = _uiState.value.channel
        val callsign = request.callsign.trim().uppercase().ifBlank { current.repeaterCallsign }
        val slot = request.timeSlot.takeIf { it in 1..2 } ?: 2
        val colour = request.colorCode.coerceIn(0, 15)
        val power = if (request.isHighPower) "High power" else "Low power"
        val talkgroupName = request.talkgroupName.trim().ifBlank { _uiState.value.talkgroupDirectory[request.talkgroupId].orEmpty() }
        if (callsign.isNotBlank()) ChannelStore.rememberTimeSlot(getApplication(), callsign, slot)
        val channel = current.copy(
            repeaterCallsign = callsign,
            rawTitle = current.rawTitle.ifBlank { "$callsign(${request.band})" },
            rxFreq = request.rxFreqMHz.ifBlank { current.rxFreq },
            txFreq = request.txFreqMHz.ifBlank { current.txFreq },
            repeaterId = request.bmRepeaterId ?: current.repeaterId,
            talkgroupId = request.talkgroupId,
            contactRaw = "Group ${request.talkgroupId}",
            talkgroupName = talkgroupName,
            colorCode = colour.toString(),
            isAnalogFm = false,
            timeSlot = slot,
            ctcss = "",
            power = power,
            detectedAtMs = System.currentTimeMillis(),
            macrosConfigured = false
        )
        ChannelStore.updateChannel(getApplication(), channel)
    }

    // Clearing activeStreamTg gets past the same-talkgroup check in startStreamFor, so the stream
    // restarts on the same talkgroup. Does nothing on FM.
    fun reconnectStream() {
        val channel = _uiState.value.channel
        if (channel.isAnalogFm) return
        activeStreamTg = null
        startStreamFor(channel.talkgroupId)
    }

    // Status callbacks write straight into streamStatus and streamStatusText, and each
    // transmission goes to handleIncomingTransmission.
    fun startStreamFor(tgId: Int) {
        if (activeStreamTg == tgId) return
        activeStreamTg = tgId
        bmClient.startTalkgroupStream(
            viewModelScope,
            tgId,
            { status, text -> _uiState.update { it.copy(streamStatus = status, streamStatusText = text) } },
            { tx -> handleIncomingTransmission(tx) }
        )
    }

    // Ignores events for any talkgroup other than the channel's current one. For the selected
    // talkgroup it stores a non-blank talkgroup name, refreshes the caller cache and tracks the
    // active call. It then logs the event if the radio is in RECEIVE, or updates the logged entry
    // in place if this is a late end of the last logged session. Other events outside RECEIVE
    // change only the cache and latestStreamActiveTx.
    fun handleIncomingTransmission(tx: LiveTransmission) {
        val currentState = _uiState.value
        val currentTg = currentState.channel.talkgroupId
        val isSelectedTg = tx.destinationId == currentTg

        if (!isSelectedTg) return
        if (tx.destinationName.isNotBlank()) {
            ChannelStore.updateTalkgroupName(getApplication(), currentTg, tx.destinationName)
        }

        // An entry is cached only when both the ID and the callsign are known. A blank name keeps
        // any name already cached for that ID.
        if (tx.sourceId > 0 && tx.sourceCall.isNotBlank()) {
            val fallback = sessionCallerCache[tx.sourceId]
            sessionCallerCache[tx.sourceId] = tx.sourceCall to tx.sourceName.ifBlank { fallback?.second ?: "" }
        }

        // An active event replaces latestStreamActiveTx, with blank fields filled first from the
        // previous event of the same session, then from the cache. An inactive event clears it
        // only when it ends that same session.
        if (tx.isActive) {
            val cachedCaller = sessionCallerCache[tx.sourceId]
            val previous = latestStreamActiveTx?.takeIf { it.sessionId == tx.sessionId }
            latestStreamActiveTx = tx.copy(
                sourceCall = tx.sourceCall.ifBlank { previous?.sourceCall.orEmpty() }.ifBlank { cachedCaller?.first.orEmpty() },
                sourceName = tx.sourceName.ifBlank { previous?.sourceName.orEmpty() }.ifBlank { cachedCaller?.second.orEmpty() },
                talkerAlias = tx.talkerAlias.ifBlank { previous?.talkerAlias.orEmpty() }
            )
        } else if (latestStreamActiveTx?.sessionId == tx.sessionId) {
            latestStreamActiveTx = null
        }

        if (currentState.radioState == RadioModuleState.RECEIVE) {
            recordReceivedTransmission(tx)
            return
        }

        // End-of-transmission update arriving shortly after the receive finished.
        val isLate = !tx.isActive && tx.sessionId == lastReceivedSessionId && System.currentTimeMillis() - lastReceiveEndedMs <= 3_000L
        // Example: RECEIVE ended at t=10,000 ms and the end event for the same session arrives at
        // t=12,500. The gap is 2,500 ≤ 3,000, so the entry is updated; at t=13,500 the event would
        // be dropped.
        if (isLate) {
            updateExistingReceivedTransmission(tx)
        }
    }

    // Upserts the event at the head of recentTransmissions. Any older entry for the same session
    // is removed, blank caller fields are filled from that entry and then from the cache, and the
    // list is capped at 80. activeCaller is null outside RECEIVE, becomes an active event, and is
    // cleared when the event ends the shown session; otherwise it is unchanged.
    fun recordReceivedTransmission(tx: LiveTransmission) {
        lastReceivedSessionId = tx.sessionId
        _uiState.update { s ->
            val existing = s.recentTransmissions.firstOrNull { it.sessionId == tx.sessionId }
            val cachedCaller = sessionCallerCache[tx.sourceId]
            val callsign = tx.sourceCall.ifBlank { existing?.sourceCall.orEmpty() }.ifBlank { cachedCaller?.first.orEmpty() }
            val name = tx.sourceName.ifBlank { existing?.sourceName.orEmpty() }.ifBlank { cachedCaller?.second.orEmpty() }
            val alias = tx.talkerAlias.ifBlank { existing?.talkerAlias.orEmpty() }
            val enriched = tx.copy(sourceCall = callsign, sourceName = name, talkerAlias = alias)
            val newRecent = buildList {
                add(enriched)
                s.recentTransmissions.forEach { if (it.sessionId != enriched.sessionId) add(it) }
            }.take(80)
            s.copy(
                recentTransmissions = newRecent,
                activeCaller = when {
                    s.radioState != RadioModuleState.RECEIVE -> null
                    enriched.isActive -> enriched
                    s.activeCaller?.sessionId == enriched.sessionId -> null
                    else -> s.activeCaller
                }
            )
        }
        // An active call in RECEIVE restarts the 180 s timer. Otherwise the timer is cancelled
        // once no caller is shown.
        if (tx.isActive && _uiState.value.radioState == RadioModuleState.RECEIVE) {
            scheduleActiveCallerTimeout(tx.sessionId)
        } else if (_uiState.value.activeCaller == null) {
            activeCallerTimeoutJob?.cancel()
            activeCallerTimeoutJob = null
        }
    }

    // Only edits an entry that is already logged. It never adds or reorders, so a late end event
    // keeps its position, and blank caller fields keep the logged values.
    fun updateExistingReceivedTransmission(tx: LiveTransmission) {
        _uiState.update { s ->
            if (s.recentTransmissions.none { it.sessionId == tx.sessionId }) return@update s
            val cachedCaller = sessionCallerCache[tx.sourceId]
            val updated = s.recentTransmissions.map { old ->
                if (old.sessionId != tx.sessionId) old else tx.copy(
                    sourceCall = tx.sourceCall.ifBlank { old.sourceCall }.ifBlank { cachedCaller?.first.orEmpty() },
                    sourceName = tx.sourceName.ifBlank { old.sourceName }.ifBlank { cachedCaller?.second.orEmpty() },
                    talkerAlias = tx.talkerAlias.ifBlank { old.talkerAlias }
                )
            }
            s.copy(recentTransmissions = updated)
        }
    }

    // Clears activeCaller after 180 s (3 minutes) if it still shows this session, so a call whose
    // end event never arrives does not stay shown. Each new call cancels and replaces the previous
    // timer.
    fun scheduleActiveCallerTimeout(sessionId: String) {
        activeCallerTimeoutJob?.cancel()
        activeCallerTimeoutJob = viewModelScope.launch {
            delay(180_000)
            _uiState.update { state ->
                if (state.activeCaller?.sessionId == sessionId) state.copy(activeCaller = null) else state
            }
        }
    }

    // Skipped while a check or download is running. Only manual checks set the checking message,
    // the up-to-date message and the error flag; a failed silent check keeps the previous message.
    // When an update is found, the downloaded APK path is kept only if the tag matches the known
    // one, and a manual check resets dismissedTag to null.
    fun checkForUpdates(manual: Boolean) {
        if (_uiState.value.updateState.isChecking || _uiState.value.updateState.isDownloading) return
        updateCheckJob?.cancel()
        updateCheckJob = viewModelScope.launch {
            _uiState.update {
                it.copy(updateState = it.updateState.copy(
                    isChecking = true,
                    statusMessage = if (manual) "Checking updates.example for updates..." else it.updateState.statusMessage,
                    isError = false
                ))
            }

            when (val result = updateClient.checkLatestRelease()) {
                is UpdateCheckResult.UpdateAvailable -> {
                    _uiState.update {
                        val sameTag = it.updateState.availableUpdate?.tagName == result.info.tagName
                        it.copy(updateState = it.updateState.copy(
                            isChecking = false,
                            availableUpdate = result.info,
                            downloadedApkPath = if (sameTag) it.updateState.downloadedApkPath else null,
                            statusMessage = "Update v${result.info.versionName} is available.",
                            isError = false,
                            dismissedTag = if (manual) null else it.updateState.dismissedTag
                        ))
                    }
                }
                is UpdateCheckResult.UpToDate -> _uiState.update {
                    it.copy(updateState = it.updateState.copy(
                        isChecking = false,
                        availableUpdate = null,
                        statusMessage = if (manual) "You're up to date (v${AppUpdateClient.CURRENT_VERSION})." else null,
                        isError = false
                    ))
                }
                is UpdateCheckResult.Error -> _uiState.update {
                    it.copy(updateState = it.updateState.copy(
                        isChecking = false,
                        statusMessage = if (manual) "Update check failed: ${result.message}" else it.updateState.statusMessage,
                        isError = manual
                    ))
                }
            }
        }
    }

    // Stores the current update's tag as dismissedTag. Silent checks keep it, and a manual check
    // resets it.
    fun dismissUpdatePrompt() {
        _uiState.update {
            it.copy(updateState = it.updateState.copy(
                dismissedTag = it.updateState.availableUpdate?.tagName
            ))
        }
    }

    // Returns without action when no update is known or a download is already running. A non-empty
    // file downloaded earlier is handed over directly without downloading again. Progress is
    // downloaded/total clamped to 0..1, so 3,000,000 of 12,000,000 bytes gives 0.25; it is null
    // when total is 0 or less. onReadyToInstall runs only after the file path has been recorded in
    // state.
    fun downloadUpdate(onReadyToInstall: (File) -> Unit) {
        val updateState = _uiState.value.updateState
        val availableUpdate = updateState.availableUpdate ?: return
        if (updateState.isDownloading) return

        val existingFile = updateState.downloadedApkPath?.takeIf { it.isNotBlank() }?.let { File(it) }
        if (existingFile != null && existingFile.exists() && existingFile.length() > 0L) {
            onReadyToInstall(existingFile)
            return
        }

        updateDownloadJob?.cancel()
        updateDownloadJob = viewModelScope.launch {
            _uiState.update {
                it.copy(updateState = it.updateState.copy(
                    isDownloading = true,
                    downloadProgress = 0f,
                    downloadedBytes = 0L,
                    totalBytes = availableUpdate.apkSizeBytes,
                    statusMessage = "Downloading v${availableUpdate.versionName}...",
                    isError = false
                ))
            }

            updateClient.downloadApk(getApplication(), availableUpdate) { downloaded, total ->
                val progress = if (total > 0L) (downloaded.toFloat() / total.toFloat()).coerceIn(0f, 1f) else null
                _uiState.update {
                    it.copy(updateState = it.updateState.copy(
                        downloadProgress = progress,
                        downloadedBytes = downloaded,
                        totalBytes = total
                    ))
                }
            }.onSuccess { file ->
                _uiState.update {
                    it.copy(updateState = it.updateState.copy(
                        isDownloading = false,
                        downloadProgress = 1f,
                        downloadedApkPath = file.absolutePath,
                        statusMessage = "Ready to install v${availableUpdate.versionName}.",
                        isError = false
                    ))
                }
                onReadyToInstall(file)
            }.onFailure { error ->
                _uiState.update {
                    it.copy(updateState = it.updateState.copy(
                        isDownloading = false,
                        downloadProgress = null,
                        statusMessage = "Download failed: ${error.message ?: "check internet connection"}",
                        isError = true
                    ))
                }
            }
        }
    }

    // A null ID cancels any fetch and clears the info. The same ID is not fetched again while its
    // info is already shown. Info for a different ID is cleared before the fetch so it is not
    // shown against the new repeater.
    fun maybeFetchRepeaterInfo(repeaterId: Int?) {
        if (repeaterId == null) {
            repeaterInfoJob?.cancel()
            repeaterInfoJob = null
            lastFetchedRepeaterId = null
            _uiState.update { it.copy(repeaterInfo = null) }
            return
        }
        if (repeaterId == lastFetchedRepeaterId && _uiState.value.repeaterInfo?.id == repeaterId) return
        repeaterInfoJob?.cancel()
        lastFetchedRepeaterId = repeaterId
        if (_uiState.value.repeaterInfo?.id != repeaterId) {
            _uiState.update { it.copy(repeaterInfo = null) }
        }

        repeaterInfoJob = viewModelScope.launch {
            val info = bmClient.fetchRepeaterInfo(repeaterId)
            // The result is applied only if the channel is still digital and still on this
            // repeater. An empty result resets lastFetchedRepeaterId so that a later call retries.
            if (info != null) {
                _uiState.update {
                    if (it.channel.isAnalogFm || it.channel.repeaterId != repeaterId) it else it.copy(repeaterInfo = info)
                }
            } else if (lastFetchedRepeaterId == repeaterId) {
                lastFetchedRepeaterId = null
            }
        }
    }

    // A non-forced call is ignored while a search is running; a forced call cancels and restarts
    // it. Without a device location the search ends with an error message. Otherwise each result's
    // BrandMeister ID and FM CTCSS are remembered per callsign before the list is published, and
    // an empty list also sets a "none found" error.
    fun searchNearbyRepeaters(forceRefresh: Boolean) {
        if (!forceRefresh && _uiState.value.isLoadingRepeaters) return
        nearbySearchJob?.cancel()
        nearbySearchJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoadingRepeaters = true, repeatersError = null, repeatersStatusText = "Getting device location...") }
            val location = DeviceLocationHelper.getDeviceLocation(getApplication(), forceRefresh)
            if (location == null) {
                _uiState.update { it.copy(isLoadingRepeaters = false, repeatersStatusText = "", repeatersError = "Unable to get device location. Ensure Location / GPS is turned on and tap Refresh.") }
                return@launch
            }

            _uiState.update {
                it.copy(deviceLocation = location, repeatersStatusText = "Searching nearby FM & DMR repeaters...")
            }
            try {
                val results = directoryClient.fetchNearbyRepeaters(location.lat, location.lng, forceRefresh, 150)
                results.forEach { repeater ->
                    repeater.bmId?.let { ChannelStore.rememberRepeaterId(getApplication(), repeater.callsign, it) }
                    if (repeater.isFm && repeater.ctcss.isNotBlank()) ChannelStore.rememberCtcss(getApplication(), repeater.callsign, repeater.ctcss)
                }
                _uiState.update {
                    it.copy(
                        isLoadingRepeaters = false,
                        repeatersStatusText = "",
                        nearbyRepeaters = results,
                        repeatersError = if (results.isEmpty()) "No nearby repeaters found." else null
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingRepeaters = false,
                        repeatersStatusText = "",
                        repeatersError = "Repeater lookup failed: ${e.message ?: "check internet connection"}"
                    )
                }
            }
        }
    }

    // Builds and saves a channel from a repeater entry, as FM by default for non-DMR repeaters.
    // The talkgroup defaults to the current one. Power follows the override, then the current
    // power, then "Low power". An FM channel gets the CTCSS and no repeater ID or contact; a
    // digital channel gets the BrandMeister ID and no CTCSS.
    fun selectNearbyRepeater(
        repeater: NearbyRepeater,
        talkgroupId: Int? = null,
        isAnalogFm: Boolean = !repeater.isDmr,
        ctcssOverride: String? = null,
        colorCodeOverride: Int? = null,
        timeSlotOverride: Int? = null,
        isHighPowerOverride: Boolean? = null
    ) {
        val current = _uiState.value.channel
        val normalizedTalkgroupId = talkgroupId ?: current.talkgroupId
        val ctcss = (ctcssOverride ?: repeater.ctcss).trim()
        val colorCode = colorCodeOverride ?: repeater.colorCode
        // A listed colour code is kept only in 1..15, so a listed 0 ends up blank. An explicit
        // override is kept across 0..15, so an override of 0 stays 0.
        val usableColorCode = colorCode.takeIf { it in 0..15 && (colorCodeOverride != null || it > 0) }
        // The slot is 1 or 2 only for a digital channel with a valid override; otherwise it is 0,
        // and 0 is never remembered.
        val digitalTimeSlot = if (!isAnalogFm) timeSlotOverride?.takeIf { it in 1..2 } ?: 0 else 0
        val effectivePower = when (isHighPowerOverride) {
            true -> "High power"
            false -> "Low power"
            null -> current.power.ifBlank { "Low power" }
        }

        if (!isAnalogFm) {
            repeater.bmId?.let { ChannelStore.rememberRepeaterId(getApplication(), repeater.callsign, it) }
            if (digitalTimeSlot in 1..2) ChannelStore.rememberTimeSlot(getApplication(), repeater.callsign, digitalTimeSlot)
        } else if (ctcss.isNotBlank()) {
            ChannelStore.rememberCtcss(getApplication(), repeater.callsign, ctcss)
        }

        val channel = current.copy(
            repeaterId = if (isAnalogFm) null else repeater.bmId,
            talkgroupId = normalizedTalkgroupId,
            contactRaw = if (isAnalogFm) "" else "Group $normalizedTalkgroupId",
            repeaterCallsign = repeater.callsign,
            rawTitle = "${repeater.callsign}(${repeater.band})",
            rxFreq = repeater.rxFreq,
            txFreq = repeater.txFreq,
            colorCode = if (isAnalogFm) "" else usableColorCode?.toString().orEmpty(),
            isAnalogFm = isAnalogFm,
            timeSlot = digitalTimeSlot,
            ctcss = if (isAnalogFm) ctcss else "",
            power = effectivePower,
            detectedAtMs = System.currentTimeMillis(),
            macrosConfigured = false
        )
        ChannelStore.updateChannel(getApplication(), channel)
    }

    // Cancels the active-caller timer as well as the stream.
    fun stopStream() {
        activeCallerTimeoutJob?.cancel()
        bmClient.stopStream()
    }

    // Stops the radio monitor and the stream before the base class clears the scope.
    override fun onCleared() {
        radioStateMonitor.stop()
        stopStream()
        super.onCleared()
    }
}
