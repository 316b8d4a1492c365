package com.lorladex.app.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import com.lorladex.app.model.DeviceLocation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** The phone's position from the platform's LocationManager, without Play services. */
object DeviceLocationHelper {
    /** A last-known fix younger than this is good enough for a repeater search. */
    private const val MAX_LAST_KNOWN_AGE_MS = 10L * 60L * 1000L
    private const val CURRENT_FIX_TIMEOUT_MS = 20_000L

    /** Null without a location permission, with no enabled provider, or when no fix comes in time. */
    @SuppressLint("MissingPermission")
    suspend fun getDeviceLocation(context: Context, forceRefresh: Boolean): DeviceLocation? {
        val fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) return null
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        // GPS needs the fine permission; the network provider works with either.
        val providers = listOfNotNull(
            LocationManager.GPS_PROVIDER.takeIf { fine },
            LocationManager.NETWORK_PROVIDER
        ).filter { manager.isProviderEnabled(it) }
        if (providers.isEmpty()) return null

        if (!forceRefresh) {
            val lastKnown = providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            if (lastKnown != null && System.currentTimeMillis() - lastKnown.time < MAX_LAST_KNOWN_AGE_MS) {
                return lastKnown.toDeviceLocation("Last known ${providerLabel(lastKnown.provider)} fix")
            }
        }

        val provider = providers.first()
        val fix = withTimeoutOrNull(CURRENT_FIX_TIMEOUT_MS) {
            suspendCancellableCoroutine<Location?> { continuation ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val signal = CancellationSignal()
                    continuation.invokeOnCancellation { signal.cancel() }
                    manager.getCurrentLocation(provider, signal, context.mainExecutor) { continuation.resume(it) }
                } else {
                    val listener = LocationListener { continuation.resume(it) }
                    continuation.invokeOnCancellation { manager.removeUpdates(listener) }
                    @Suppress("DEPRECATION")
                    manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                }
            }
        }
        return fix?.toDeviceLocation("${providerLabel(provider)} fix")
    }

    private fun providerLabel(provider: String?): String =
        if (provider == LocationManager.GPS_PROVIDER) "GPS" else "network"

    private fun Location.toDeviceLocation(label: String) = DeviceLocation(
        lat = latitude,
        lng = longitude,
        accuracyMeters = accuracy.takeIf { hasAccuracy() },
        label = label
    )
}
