package com.lorladex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun WelcomeSplashScreen(
    deviceCheck: DeviceHardwareCheck,
    isFirstBoot: Boolean,
    bootCount: Int,
    callsign: String,
    dmrId: Int?,
    isActivityResumed: Boolean,
    onContinue: (String, Int) -> Unit,
    onEndSession: () -> Unit,
    onSkipSplash: () -> Unit,
    onQuitDiagnostic: () -> Unit
) {
    Text("TODO splash")
}
