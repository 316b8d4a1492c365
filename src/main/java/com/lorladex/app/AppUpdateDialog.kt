package com.lorladex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorladex.app.network.AppUpdateInfo
import com.lorladex.app.network.AppUpdateState
import java.util.Locale

@Composable
fun AppUpdateDialog(
    availableUpdate: AppUpdateInfo,
    updateState: AppUpdateState,
    onDownload: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Update available: v${availableUpdate.versionName}") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(availableUpdate.title)
                if (availableUpdate.apkSizeBytes > 0L) Text("Size: ${formatBytes(availableUpdate.apkSizeBytes)}")
                if (availableUpdate.releaseNotes.isNotBlank()) Text(availableUpdate.releaseNotes)
                if (updateState.isDownloading) {
                    val progress = updateState.downloadProgress
                    if (progress != null) {
                        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    Text("${formatBytes(updateState.downloadedBytes)} of ${formatBytes(updateState.totalBytes)}")
                }
                updateState.statusMessage?.let { Text(it) }
            }
        },
        confirmButton = {
            TextButton(enabled = !updateState.isDownloading, onClick = onDownload) {
                Text(if (updateState.downloadedApkPath != null) "Install" else "Download")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Later") } }
    )
}

private fun formatBytes(bytes: Long): String =
    if (bytes >= 1_048_576L) {
        String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)
    } else {
        String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    }
