/*
 * Checks how RadioStateMonitor turns the phone's PTT broadcasts and audio playback into a
 * RadioModuleState. The monitor is started before any event, and each phone call settles the main
 * looper before the state is read. PTT wins over playing media. Just after release the state is
 * STANDBY, and it goes back to RECEIVE only once the clock moves on while media still plays.
 * Playback whose usage is not media counts as STANDBY.
 */
package com.lorladex.app.monitor

import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorladex.app.model.RadioModuleState
import com.lorladex.stubs.StandInPhone
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RadioStateMonitorTest {
    @get:Rule
    val phone = StandInPhone()

    @Test
    fun pttWinsOverAudioAndNavigationIsNotReception() {
        val monitor = RadioStateMonitor(phone.app).apply { start() }
        phone.mediaAudio(true)
        assertEquals(RadioModuleState.RECEIVE, monitor.state.value)
        phone.ptt(down = true)
        assertEquals(RadioModuleState.TRANSMIT, monitor.state.value)
        // Right after release the audio is the radio's own tail, not reception.
        phone.ptt(down = false)
        assertEquals(RadioModuleState.STANDBY, monitor.state.value)
        // Moving the main looper's clock on by 500 ms lets the state return to RECEIVE, since
        // media audio is still playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(RadioModuleState.RECEIVE, monitor.state.value)

        val navigation = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).build()
        // isMusicActive stays true from the earlier mediaAudio(true), so the STANDBY asserted
        // below shows that the monitor goes by the playback usage, not that flag.
        shadowOf(phone.app.getSystemService(AudioManager::class.java)).setActivePlaybackConfigurationsFor(listOf(navigation), true)
        phone.settle()
        assertEquals(RadioModuleState.STANDBY, monitor.state.value)
        monitor.stop()
    }
}
