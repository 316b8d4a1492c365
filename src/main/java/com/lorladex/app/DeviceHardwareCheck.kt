package com.lorladex.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.KeyCharacterMap
import android.view.KeyEvent

/**
 * Holds make, model and separate detection flags; no field here is derived from another.
 */
data class DeviceHardwareCheck(
    val make: String,
    val model: String,
    val isUlefoneArmor: Boolean,
    val hasInterphoneApp: Boolean,
    val hasPttHardwareKey: Boolean,
    val isWalkieTalkieModel: Boolean,
    val isSupportedUlefoneWalkieTalkie: Boolean
)

/** Reads what the phone says about itself; MainActivity shows the main screen only when supported. */
fun inspectDeviceHardware(context: Context): DeviceHardwareCheck {
    val make = Build.MANUFACTURER.orEmpty().trim()
    val model = Build.MODEL.orEmpty().trim()
    val isUlefone = make.contains("ulefone", ignoreCase = true) || Build.BRAND.orEmpty().contains("ulefone", ignoreCase = true)
    val isUlefoneArmor = isUlefone && model.contains("armor", ignoreCase = true)
    val hasInterphoneApp = try {
        context.packageManager.getPackageInfo("com.pri.prizeinterphone", 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }
    // Android has no PTT key code. KeyCharacterMap.deviceHasKey asks the input system whether a
    // key layout has the programmable red key, the code that these phones give their PTT side key.
    val hasPttHardwareKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_PROG_RED)
    val isWalkieTalkieModel = Regex("""\bWT\b|walkie""", RegexOption.IGNORE_CASE).containsMatchIn(model)
    return DeviceHardwareCheck(
        make = make,
        model = model,
        isUlefoneArmor = isUlefoneArmor,
        hasInterphoneApp = hasInterphoneApp,
        hasPttHardwareKey = hasPttHardwareKey,
        isWalkieTalkieModel = isWalkieTalkieModel,
        isSupportedUlefoneWalkieTalkie = isUlefoneArmor && hasInterphoneApp && (isWalkieTalkieModel || hasPttHardwareKey)
    )
}
