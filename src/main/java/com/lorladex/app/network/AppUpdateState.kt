/*
 * Immutable snapshot of update status covering checking, the offered release, download progress
 * and result path, a status or error message, and the dismissed tag; the defaults mean idle with
 * nothing found.
 */
package com.lorladex.app.network

data class AppUpdateState(
    val isChecking: Boolean = false,
    val availableUpdate: AppUpdateInfo? = null,
    val isDownloading: Boolean = false,
    val downloadProgress: Float? = null,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val downloadedApkPath: String? = null,
    val statusMessage: String? = null,
    val isError: Boolean = false,
    val dismissedTag: String? = null
)
