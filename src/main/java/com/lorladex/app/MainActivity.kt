/*
 * MainActivity checks the device hardware, then shows the Compose UI and passes its actions to
 * LorlaDexViewModel and to the Prize Interphone app. Most radio actions follow one pattern: get
 * the launch intent for com.pri.prizeinterphone, require the accessibility service, queue a
 * request in ChannelStore, then bring Interphone to the front so the service can act on it.
 * Compose state fields (splash visibility, resumed flag, boot info) drive recomposition. Two plain
 * fields hold a device ID write and an update APK install until onResume finds the needed
 * permission granted.
 */
package com.lorladex.app

import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lorladex.app.model.ChannelProgramRequest
import com.lorladex.app.monitor.ChannelStore
import com.lorladex.app.network.AppUpdateClient
import com.lorladex.app.ui.LorlaDexViewModel
import java.io.File
import kotlin.system.exitProcess

class MainActivity : ComponentActivity() {

    private val viewModel: LorlaDexViewModel by viewModels()

    /**
     * Starts true and is cleared only by the splash's continue or skip callbacks, or when the
     * activity is recreated from saved state on a supported device. Because it is Compose state,
     * clearing it fades the splash out and allows the update dialog to show.
     */
    private var showWelcomeSplash by mutableStateOf(true)
    /**
     * Set in onResume and cleared in onPause, then passed to WelcomeSplashScreen so the splash
     * recomposes whenever the activity gains or loses the foreground.
     */
    private var isActivityResumed by mutableStateOf(false)
    private var isFirstBoot by mutableStateOf(false)
    private var bootCount by mutableStateOf(0)
    /**
     * Not Compose state, and not written to the saved Bundle. It is set when a device ID write is
     * blocked because accessibility is off, and retried in onResume once the service is on.
     */
    private var pendingDeviceIdAfterAccessibility: Int? = null
    /**
     * Parked only when the install could not launch and the app lacks install-from-unknown-sources
     * permission; onResume retries it after that permission is granted.
     */
    private var pendingUpdateApkFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hardware check runs once per onCreate, and the setContent lambdas below capture its
        // result.
        val deviceCheck = inspectDeviceHardware(this)
        // Three cases. On an unsupported device, streaming stops and the splash stays visible. On
        // recreation, boot info comes from ChannelStore, the splash is skipped and Interphone is
        // started. On a fresh launch, boot info is read and the splash stays up.
        if (!deviceCheck.isSupportedUlefoneWalkieTalkie) {
            viewModel.stopStream()
            showWelcomeSplash = true
        } else if (savedInstanceState != null) {
            isFirstBoot = ChannelStore.isFirstBootSession
            // Uses the in-memory count only when it is positive. For example, an appBootCount of 0
            // falls through to the stored value from getAppBootCount.
            bootCount = ChannelStore.appBootCount.takeIf { it > 0 } ?: ChannelStore.getAppBootCount(this)
            showWelcomeSplash = false
            ensureInterphoneStartedOnColdLaunch()
        } else {
            isFirstBoot = ChannelStore.isFirstBoot(this)
            // Shows the stored count plus one, so a stored 4 displays as 5. Nothing in this branch
            // writes that value back.
            bootCount = ChannelStore.getAppBootCount(this) + 1
        }
        setContent {
            MaterialTheme(colorScheme = LorlaDexColorScheme) {
                val state by viewModel.uiState.collectAsState()
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // Only a supported device gets the main screen and the update dialog; an
                    // unsupported device renders the splash alone.
                    if (deviceCheck.isSupportedUlefoneWalkieTalkie) {
                        // onApplyDigitalEdit and onSelectNearbyDigital update the view model
                        // first, then launch Interphone programming. For analog requests (isDmr
                        // false), talkgroup, color code and time slot become null through takeIf,
                        // and isAnalogFm is true; CTCSS and power are always passed.
                        // onSaveDeviceId saves the identity before any Interphone check, so the ID
                        // is kept even if syncing fails.
                        LorlaDexScreen(
                            state = state,
                            isFirstBoot = isFirstBoot,
                            bootCount = bootCount,
                            onReconnect = { viewModel.reconnectStream() },
                            onOpenAccessibility = {
                                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                            },
                            onOpenInterphone = { openInterphone() },
                            onForceQuit = { forceQuitApp() },
                            onApplyManual = { call, tg, repId -> viewModel.applyManualChannel(call, tg, repId) },
                            onApplyDigitalEdit = { request ->
                                viewModel.applyDigitalChannelEdit(request)
                                programIntoInterphone(request)
                            },
                            onSearchNearby = { forceRefresh -> viewModel.searchNearbyRepeaters(forceRefresh) },
                            onLoadStaticTalkgroups = { repeaterKey -> viewModel.loadStaticTalkgroupsForRepeater(repeaterKey) },
                            onSelectNearby = { rep, tg -> viewModel.selectNearbyRepeater(rep, tg) },
                            onSelectNearbyDigital = { rep, request ->
                                viewModel.selectNearbyRepeater(
                                    repeater = rep,
                                    talkgroupId = request.talkgroupId.takeIf { request.isDmr },
                                    isAnalogFm = !request.isDmr,
                                    ctcssOverride = request.ctcss,
                                    colorCodeOverride = request.colorCode.takeIf { request.isDmr },
                                    timeSlotOverride = request.timeSlot.takeIf { request.isDmr },
                                    isHighPowerOverride = request.isHighPower
                                )
                                programIntoInterphone(request)
                            },
                            onApplyMicGainToInterphone = { db -> applyMicGainToInterphone(db) },
                            onApplyTransmitTimeoutToInterphone = { sec -> applyTransmitTimeoutToInterphone(sec) },
                            onSaveDeviceId = { callsign, dmrId ->
                                ChannelStore.saveOperatorIdentity(this@MainActivity, callsign, dmrId)
                                applyDeviceIdToInterphone(dmrId, requireAccessibilityPrompt = true)
                            },
                            onCheckForUpdates = { viewModel.checkForUpdates(manual = true) },
                            onDownloadUpdate = { viewModel.downloadUpdate { apk -> handleInstallUpdateApk(apk) } }
                        )
                        // The dialog appears only after the splash is gone, and only while the
                        // offered tag differs from the dismissed one. A dismissedTag equal to
                        // updateOffer.tagName suppresses it.
                        val updateOffer = state.updateState.availableUpdate
                        if (!showWelcomeSplash && updateOffer != null &&
                            state.updateState.dismissedTag != updateOffer.tagName
                        ) {
                            AppUpdateDialog(
                                availableUpdate = updateOffer,
                                updateState = state.updateState,
                                onDownload = {
                                    viewModel.downloadUpdate { apk -> handleInstallUpdateApk(apk) }
                                },
                                onDismiss = { viewModel.dismissUpdatePrompt() }
                            )
                        }
                    }
                    // On an unsupported device the second operand is always true, so the splash
                    // never hides. Otherwise it fades out over 400 ms when showWelcomeSplash turns
                    // false.
                    AnimatedVisibility(
                        visible = showWelcomeSplash || !deviceCheck.isSupportedUlefoneWalkieTalkie,
                        exit = fadeOut(animationSpec = tween(400))
                    ) {
                        // onContinue saves the identity, records the boot and hides the splash
                        // before writing the device ID, which may open Accessibility settings.
                        // onSkipSplash records the boot without touching identity and starts
                        // Interphone. onQuitDiagnostic finishes the task, then kills the process.
                        WelcomeSplashScreen(
                            deviceCheck = deviceCheck,
                            isFirstBoot = isFirstBoot,
                            bootCount = bootCount,
                            callsign = state.userCallsign,
                            dmrId = state.userDmrId,
                            isActivityResumed = isActivityResumed,
                            onContinue = { callsign, dmrId ->
                                ChannelStore.saveOperatorIdentity(this@MainActivity, callsign, dmrId)
                                ChannelStore.recordVerifiedAppBoot(this@MainActivity)
                                showWelcomeSplash = false
                                applyDeviceIdToInterphone(dmrId, requireAccessibilityPrompt = true)
                            },
                            onEndSession = {
                                viewModel.stopStream()
                                finishAndRemoveTask()
                            },
                            onSkipSplash = {
                                ChannelStore.recordVerifiedAppBoot(this@MainActivity)
                                showWelcomeSplash = false
                                ensureInterphoneStartedOnColdLaunch()
                            },
                            onQuitDiagnostic = {
                                viewModel.stopStream()
                                finishAndRemoveTask()
                                Process.killProcess(Process.myPid())
                                exitProcess(0)
                            }
                        )
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        isActivityResumed = true
        // The user may be returning from Accessibility settings, so the status is refreshed on
        // every resume.
        viewModel.refreshAccessibilityStatus()
        // A parked device ID is retried without a settings prompt, which would otherwise send the
        // user straight back to settings. If accessibility is still off, the ID stays parked and
        // nothing happens.
        pendingDeviceIdAfterAccessibility?.let { dmrId ->
            if (ChannelStore.isAccessibilityEnabled(this)) {
                pendingDeviceIdAfterAccessibility = null
                applyDeviceIdToInterphone(dmrId, requireAccessibilityPrompt = false)
            }
        }
        // The field is cleared before launching, so a failed launch here is not retried on later
        // resumes.
        pendingUpdateApkFile?.let { apk ->
            if (packageManager.canRequestPackageInstalls()) {
                pendingUpdateApkFile = null
                AppUpdateClient.launchApkInstall(this, apk)
            }
        }
    }

    private fun handleInstallUpdateApk(apkFile: File) {
        val launched = AppUpdateClient.launchApkInstall(this, apkFile)
        // If launching failed while install permission is already granted, the APK is not kept and
        // no retry happens.
        if (!launched && !packageManager.canRequestPackageInstalls()) {
            pendingUpdateApkFile = apkFile
        }
    }

    override fun onPause() {
        // The flag is cleared before calling super.onPause.
        isActivityResumed = false
        super.onPause()
    }

    /** Launch Prize Interphone if it is not running; with accessibility enabled, return to LorlaDex after it boots. */
    private fun ensureInterphoneStartedOnColdLaunch() {
        // Returns silently if Interphone is already running or not installed; unlike
        // openInterphone, it shows no toast.
        if (ChannelStore.isInterphoneRunning(this)) return
        val interphoneIntent = packageManager.getLaunchIntentForPackage("com.pri.prizeinterphone") ?: return
        // The return-to-LorlaDex marker is only useful when the accessibility service is on to
        // act on it.
        if (ChannelStore.isAccessibilityEnabled(this)) {
            // The marker is set before launching, so it is already in place when Interphone boots.
            ChannelStore.markReturnAfterInterphoneBoot(true)
        }
        // NEW_TASK starts Interphone in its own task rather than on top of this activity's stack.
        interphoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(interphoneIntent)
    }

    private fun openInterphone() {
        val intent = packageManager.getLaunchIntentForPackage("com.pri.prizeinterphone")
            ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        if (intent != null) {
            startActivity(intent)
        } else {
            Toast.makeText(this, "Prize Interphone app not found", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * If accessibility is off, the user is sent to settings and no request is queued, so they must
     * repeat the action once the service is on. Otherwise the request is queued before Interphone
     * is launched, so it is already pending when Interphone comes to the front.
     */
    private fun programIntoInterphone(request: ChannelProgramRequest) {
        val intent = packageManager.getLaunchIntentForPackage("com.pri.prizeinterphone")
        if (intent == null) {
            Toast.makeText(this, "Prize Interphone app not found", Toast.LENGTH_SHORT).show()
            return
        }
        if (!ChannelStore.isAccessibilityEnabled(this)) {
            Toast.makeText(
                this,
                "Enable LorlaDex Channel Monitor in Accessibility to auto-program Prize Interphone",
                Toast.LENGTH_LONG
            ).show()
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            return
        }
        ChannelStore.requestProgramChannel(request)
        Toast.makeText(
            this,
            "Programming ${request.channelName} into Channel ${request.targetChannelLabel}...",
            Toast.LENGTH_SHORT
        ).show()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun applyMicGainToInterphone(db: Int) {
        val intent = packageManager.getLaunchIntentForPackage("com.pri.prizeinterphone")
        if (intent == null) {
            Toast.makeText(this, "Prize Interphone app not found", Toast.LENGTH_SHORT).show()
            return
        }
        if (!ChannelStore.isAccessibilityEnabled(this)) {
            Toast.makeText(
                this,
                "Enable LorlaDex Channel Monitor in Accessibility to adjust Prize Interphone Mic gain",
                Toast.LENGTH_LONG
            ).show()
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            return
        }
        // Normalizing before both the request and the toast ensures the toast shows the exact dB
        // value the service will apply.
        val normalized = ChannelStore.normalizeMicGainDb(db)
        ChannelStore.requestSetMicGain(normalized)
        Toast.makeText(
            this,
            "Setting Prize Interphone Mic gain to $normalized dB...",
            Toast.LENGTH_SHORT
        ).show()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Same sequence as the mic gain action, for the transmit timeout.
     */
    private fun applyTransmitTimeoutToInterphone(seconds: Int) {
        val intent = packageManager.getLaunchIntentForPackage("com.pri.prizeinterphone")
        if (intent == null) {
            Toast.makeText(this, "Prize Interphone app not found", Toast.LENGTH_SHORT).show()
            return
        }
        if (!ChannelStore.isAccessibilityEnabled(this)) {
            Toast.makeText(
                this,
                "Enable LorlaDex Channel Monitor in Accessibility to adjust Transmit Timeout",
                Toast.LENGTH_LONG
            ).show()
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            return
        }
        val normalized = ChannelStore.normalizeTransmitTimeoutSec(seconds)
        // The label comes from the normalized seconds, so the toast matches what is requested
        // rather than the raw input.
        val label = ChannelStore.formatTransmitTimeout(normalized)
        ChannelStore.requestSetTransmitTimeout(normalized)
        Toast.makeText(
            this,
            "Setting Prize Interphone Transmit Timeout to $label...",
            Toast.LENGTH_SHORT
        ).show()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * @return true if writing to Prize Interphone was started (accessibility armed and app launched).
     */
    private fun applyDeviceIdToInterphone(dmrId: Int, requireAccessibilityPrompt: Boolean): Boolean {
        // Callers have already saved the ID, so a missing Interphone only reports it as saved
        // locally.
        val interphoneIntent = packageManager.getLaunchIntentForPackage("com.pri.prizeinterphone")
        if (interphoneIntent == null) {
            Toast.makeText(this, "Device ID $dmrId saved (Prize Interphone app not found)", Toast.LENGTH_SHORT).show()
            return false
        }
        // With accessibility off, the ID is parked for onResume. Only a prompting call opens
        // settings; a non-prompting call just toasts.
        if (!ChannelStore.isAccessibilityEnabled(this)) {
            pendingDeviceIdAfterAccessibility = dmrId
            if (requireAccessibilityPrompt) {
                Toast.makeText(
                    this,
                    "Enable LorlaDex Channel Monitor to write Device ID $dmrId to Prize Interphone",
                    Toast.LENGTH_LONG
                ).show()
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            } else {
                Toast.makeText(
                    this,
                    "Device ID $dmrId saved (enable Channel Monitor in Settings to sync to Interphone)",
                    Toast.LENGTH_LONG
                ).show()
            }
            return false
        }
        // Cleared here as well, so a write that starts directly does not run again on the next
        // resume.
        pendingDeviceIdAfterAccessibility = null
        ChannelStore.requestSetDeviceId(dmrId)
        Toast.makeText(
            this,
            "Setting Device ID to $dmrId in Prize Interphone...",
            Toast.LENGTH_SHORT
        ).show()
        interphoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(interphoneIntent)
        return true
    }

    private fun forceQuitApp() {
        viewModel.stopStream()
        // Streaming has already stopped. When Interphone exists and accessibility is on, the
        // process is not killed here: ChannelStore holds the kill callback and Interphone is
        // brought forward so the service can quit it first. Otherwise the activity ends at once.
        val interphoneIntent = packageManager.getLaunchIntentForPackage("com.pri.prizeinterphone")
        if (interphoneIntent != null && ChannelStore.isAccessibilityEnabled(this)) {
            ChannelStore.requestQuitInterphoneThenSelf {
                finishAndRemoveTask()
                // finishAndRemoveTask clears the task from recents before the process is killed;
                // exitProcess follows as a last step.
                Process.killProcess(Process.myPid())
                exitProcess(0)
            }
            interphoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(interphoneIntent)
            return
        }
        finishAndRemoveTask()
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }
}
