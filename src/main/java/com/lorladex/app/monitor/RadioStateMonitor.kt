/*
 * Derives one of three radio states (TRANSMIT, RECEIVE, STANDBY) from PTT down and up broadcasts
 * and from Android audio playback activity, and publishes it through a StateFlow. The broadcast
 * receiver, the playback callback, the delayed rechecks, the poll loop and the transmit timeout
 * all funnel into recomputeState, which gives a held PTT priority over audio. All handler work
 * runs on the main looper. Call start before relying on the state; stop cancels every pending
 * runnable and then unregisters both listeners.
 */
package com.lorladex.app.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.lorladex.app.model.RadioModuleState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Source-aware Radio State Machine.
 *
 * Design goals:
 * - Be resilient to missing/inconsistent PTT events.
 * - Avoid false "Receive" when other media apps (e.g., GPS voice guidance) play.
 * - Use [AudioManager.AudioPlaybackCallback] + [AudioManager.isMusicActive] as primary semantics.
 */
class RadioStateMonitor(
    context: Context
) {

    private val appContext = context.applicationContext

    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val handler = Handler(Looper.getMainLooper())

    // State
    private val _state = MutableStateFlow(RadioModuleState.STANDBY)
    val state: StateFlow<RadioModuleState> = _state.asStateFlow()

    @Volatile private var started: Boolean = false

    @Volatile private var pttDown: Boolean = false

    /**
     * Holds the last list from the playback callback or the start snapshot, used when
     * activePlaybackConfigurations briefly comes back empty.
     */
    @Volatile private var lastPlaybackConfigs: List<AudioPlaybackConfiguration> = emptyList()

    // Time of the last PTT release; receive detection is suppressed shortly afterwards.
    @Volatile private var lastPttUpElapsedMs: Long = 0L

    // Safety: if PTT key event stream gets stuck, clear TX after a generous timeout.
    private val txSafetyTimeoutRunnable = Runnable {
        // Runs 180 s after the latest PTT down, or start while the key is held, if no PTT up
        // arrived; each re-arms it, so a stuck key clears three minutes after the later of them.
        if (pttDown) {
            pttDown = false
            recomputeState()
        }
    }

    // Rechecks state shortly after PTT release or playback changes.
    private val recheckRunnable = Runnable { recomputeState() }

    // Periodic check: keeps state consistent even if callbacks miss some edges.
    private val pollRunnable = object : Runnable {
        override fun run() {
            // Ends the loop without rescheduling once stop has cleared started, even if this run
            // was already queued.
            if (!started) return
            recomputeState()
            // Polls faster while receiving, so the end of reception is noticed within about 350 ms
            // instead of 900 ms.
            val interval = if (_state.value == RadioModuleState.RECEIVE) 350L else 900L
            handler.postDelayed(this, interval)
        }
    }

    private val pttReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                "com.interphone.ptt.down" -> {
                    pttDown = true
                    handler.removeCallbacks(txSafetyTimeoutRunnable)
                    handler.postDelayed(
                        txSafetyTimeoutRunnable,
                        180000L
                    )
                    // Prefer to show TX as soon as possible.
                    recomputeState()
                }

                "com.interphone.ptt.up" -> {
                    pttDown = false
                    // Uses elapsedRealtime so the 350 ms suppression in isReceivingAudio is
                    // unaffected by wall-clock changes.
                    lastPttUpElapsedMs = SystemClock.elapsedRealtime()
                    handler.removeCallbacks(txSafetyTimeoutRunnable)
                    recomputeState()
                    // The second follow-up at 450 ms lands after the 350 ms suppression window
                    // ends, so reception that starts right after release is still picked up.
                    scheduleRechecks()
                }
            }
        }
    }

    private val playbackCallback = object : AudioManager.AudioPlaybackCallback() {
        override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>?) {
            // Copies the mutable callback list; null becomes empty.
            lastPlaybackConfigs = configs?.toList() ?: emptyList()
            recomputeState()
            scheduleRechecks()
        }
    }

    fun start() {
        if (started) return
        started = true

        // Register PTT receiver.
        val filter = IntentFilter().apply {
            addAction("com.interphone.ptt.down")
            addAction("com.interphone.ptt.up")
        }
        // Exported so PTT broadcasts sent by other apps reach this receiver.
        appContext.registerReceiver(pttReceiver, filter, Context.RECEIVER_EXPORTED)

        // Register audio playback callback.
        audioManager.registerAudioPlaybackCallback(playbackCallback, handler)

        // Take an initial snapshot.
        lastPlaybackConfigs = audioManager.activePlaybackConfigurations
        // stop cancelled the safety timeout; a key still held from before is given a new one.
        if (pttDown) handler.postDelayed(txSafetyTimeoutRunnable, 180000L)
        recomputeState()

        // Start polling.
        handler.removeCallbacks(pollRunnable)
        // First poll after 900 ms; the removeCallbacks above keeps a second loop from starting.
        handler.postDelayed(pollRunnable, 900L)
    }

    fun stop() {
        if (!started) return
        started = false

        handler.removeCallbacks(pollRunnable)
        handler.removeCallbacks(recheckRunnable)
        handler.removeCallbacks(txSafetyTimeoutRunnable)

        // Exceptions, such as those from an unregistered receiver, are swallowed so stop always
        // finishes.
        try {
            appContext.unregisterReceiver(pttReceiver)
        } catch (_: Exception) {
        }

        try {
            audioManager.unregisterAudioPlaybackCallback(playbackCallback)
        } catch (_: Exception) {
        }
    }

    private fun scheduleRechecks() {
        // Clears both earlier pending rechecks before posting two new ones, so bursts of events do
        // not pile up runnables.
        handler.removeCallbacks(recheckRunnable)
        handler.postDelayed(recheckRunnable, 200L)
        handler.postDelayed(recheckRunnable, 450L)
    }

    private fun recomputeState() {
        // Branch order is the priority: a held PTT shows TRANSMIT even while media is playing.
        val newState = when {
            pttDown -> RadioModuleState.TRANSMIT
            isReceivingAudio() -> RadioModuleState.RECEIVE
            else -> RadioModuleState.STANDBY
        }

        if (_state.value != newState) {
            _state.value = newState
        }
    }

    private fun isReceivingAudio(): Boolean {
        val now = SystemClock.elapsedRealtime()

        // Short mitigation window after PTT release.
        if (lastPttUpElapsedMs > 0 && (now - lastPttUpElapsedMs) in 0 until 350L) {
            // Example: with a release at 1000 ms, a check at 1200 ms returns false and a check at
            // 1450 ms goes on to the audio tests; 0 means no release has been recorded yet.
            return false
        }

        // Must be "music-active" to be meaningful.
        if (!audioManager.isMusicActive) return false

        // Inspect current playback configs. Keep last snapshot to avoid transient empty list at boundaries.
        val active = audioManager.activePlaybackConfigurations
        val configs = if (active.isNotEmpty()) active else lastPlaybackConfigs

        // If no sources are visible, fall back to "musicActive => media".
        if (configs.isEmpty()) {
            // When music is active but no source is visible, it is treated as reception.
            return true
        }

        for (c in configs) {
            val usage = c.audioAttributes.usage
            // Only media or unknown usage counts, so a source with
            // USAGE_ASSISTANCE_NAVIGATION_GUIDANCE alone leaves the state at STANDBY.
            if (usage == AudioAttributes.USAGE_MEDIA || usage == AudioAttributes.USAGE_UNKNOWN) {
                return true
            }
        }

        // Music is active, but every visible source has some other usage.
        return false
    }
}
