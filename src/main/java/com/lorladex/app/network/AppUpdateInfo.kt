/*
 * Immutable description of one available release: version, tag, notes, APK download location and
 * size, and release page.
 */
package com.lorladex.app.network

data class AppUpdateInfo(
    val versionName: String,
    val tagName: String,
    val title: String,
    val releaseNotes: String,
    val apkUrl: String,
    val apkFileName: String,
    val apkSizeBytes: Long,
    val htmlUrl: String
)
