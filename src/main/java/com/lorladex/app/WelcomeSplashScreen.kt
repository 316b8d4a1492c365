package com.lorladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lorladex.app.monitor.ChannelStore
import com.lorladex.app.network.RadioIdClient
import com.lorladex.app.network.RadioIdLookupResult
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val AUTO_SKIP_SECONDS = 5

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
    // Opaque and full screen, because the main screen is composed underneath in the same Box.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("LorlaDex", style = MaterialTheme.typography.headlineLarge)
            if (deviceCheck.isSupportedUlefoneWalkieTalkie) {
                IdentityForm(isFirstBoot, bootCount, callsign, dmrId, isActivityResumed, onContinue, onEndSession, onSkipSplash)
            } else {
                UnsupportedDiagnostic(deviceCheck, onQuitDiagnostic)
            }
        }
    }
}

@Composable
private fun UnsupportedDiagnostic(deviceCheck: DeviceHardwareCheck, onQuit: () -> Unit) {
    Text("This phone is not supported", style = MaterialTheme.typography.titleMedium)
    Text("Make: ${deviceCheck.make.ifBlank { "unknown" }}")
    Text("Model: ${deviceCheck.model.ifBlank { "unknown" }}")
    listOf(
        "Ulefone Armor" to deviceCheck.isUlefoneArmor,
        "Prize Interphone installed" to deviceCheck.hasInterphoneApp,
        "PTT hardware key" to deviceCheck.hasPttHardwareKey,
        "Walkie-talkie model" to deviceCheck.isWalkieTalkieModel
    ).forEach { (check, passed) -> Text("$check: ${if (passed) "yes" else "no"}") }
    Text(
        "LorlaDex needs an Ulefone Armor walkie-talkie phone (a walkie-talkie model or one with a " +
            "PTT key) with the Prize Interphone app (com.pri.prizeinterphone) installed."
    )
    Button(onClick = onQuit) { Text("Quit") }
}

@Composable
private fun IdentityForm(
    isFirstBoot: Boolean,
    bootCount: Int,
    callsign: String,
    dmrId: Int?,
    isActivityResumed: Boolean,
    onContinue: (String, Int) -> Unit,
    onEndSession: () -> Unit,
    onSkipSplash: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the saved values, which the view model may deliver after the first frame.
    var callText by remember(callsign) { mutableStateOf(callsign) }
    var idText by remember(dmrId) { mutableStateOf(dmrId?.toString().orEmpty()) }
    var verifyMessage by remember { mutableStateOf<String?>(null) }
    var isVerifying by remember { mutableStateOf(false) }
    var hasLeft by remember { mutableStateOf(false) }
    var secondsLeft by remember { mutableIntStateOf(AUTO_SKIP_SECONDS) }

    val callValid = ChannelStore.isValidAmateurCallsign(callText)
    val parsedId = ChannelStore.parseValidDmrId(idText)
    val canSkip = callsign.isNotBlank() && dmrId != null && !isFirstBoot
    // Restarted whenever the activity resumes, so time spent paused is not counted.
    val counting = canSkip && isActivityResumed && !hasLeft
    LaunchedEffect(counting) {
        if (!counting) return@LaunchedEffect
        while (secondsLeft > 0) {
            delay(1000L)
            secondsLeft--
        }
        hasLeft = true
        onSkipSplash()
    }

    Text(
        if (isFirstBoot) {
            "Welcome! Enter your callsign and DMR ID to set up this radio."
        } else {
            String.format(Locale.US, "Welcome back! This is launch %d.", bootCount)
        }
    )
    OutlinedTextField(
        value = callText,
        onValueChange = { callText = it; verifyMessage = null },
        label = { Text("Callsign") },
        singleLine = true,
        isError = callText.isNotBlank() && !callValid,
        supportingText = {
            if (callText.isNotBlank() && !callValid) Text("Not an amateur callsign (for example M0ABC)")
        },
        modifier = Modifier.fillMaxWidth()
    )
    OutlinedTextField(
        value = idText,
        onValueChange = { idText = it; verifyMessage = null },
        label = { Text("DMR ID") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        isError = idText.isNotBlank() && parsedId == null,
        supportingText = {
            if (idText.isNotBlank() && parsedId == null) Text("A DMR ID is a number from 1 to 9999999")
        },
        modifier = Modifier.fillMaxWidth()
    )
    OutlinedButton(
        enabled = callValid && parsedId != null && !isVerifying,
        onClick = {
            val id = parsedId ?: return@OutlinedButton
            isVerifying = true
            verifyMessage = "Checking RadioID.net..."
            scope.launch {
                verifyMessage = when (val result = RadioIdClient.verifyOperator(callText, id)) {
                    is RadioIdLookupResult.Verified -> {
                        ChannelStore.saveOperatorName(context, result.record.fullName)
                        "Verified: ${result.record.fullName}, ${result.record.locationLabel}"
                    }
                    is RadioIdLookupResult.CallsignMismatch ->
                        "RadioID.net holds DMR ID $id for ${result.record.callsign}, not ${callText.trim().uppercase()}."
                    is RadioIdLookupResult.NotFound -> "DMR ID ${result.dmrId} is not registered on RadioID.net."
                    is RadioIdLookupResult.NetworkError -> "Could not reach RadioID.net: ${result.message}"
                }
                isVerifying = false
            }
        }
    ) { Text("Verify") }
    verifyMessage?.let { Text(it) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            enabled = callValid && parsedId != null && !hasLeft,
            onClick = {
                val id = parsedId ?: return@Button
                hasLeft = true
                onContinue(callText.trim().uppercase(), id)
            }
        ) { Text("Continue") }
        TextButton(onClick = { hasLeft = true; onEndSession() }) { Text("End session") }
    }
    if (canSkip) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(enabled = !hasLeft, onClick = { hasLeft = true; onSkipSplash() }) { Text("Skip") }
            if (!hasLeft) Text("Skipping in $secondsLeft s")
        }
    }
}
