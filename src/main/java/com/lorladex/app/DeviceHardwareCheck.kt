package com.lorladex.app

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
