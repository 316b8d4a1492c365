package com.lorladex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lorladex.app.network.AppUpdateInfo
import com.lorladex.app.network.AppUpdateState

@Composable
fun AppUpdateDialog(
    availableUpdate: AppUpdateInfo,
    updateState: AppUpdateState,
    onDownload: () -> Unit,
    onDismiss: () -> Unit
) {
    Text("TODO update ${availableUpdate.versionName}")
}
