/*
 * Keeps one process-wide copy of the current radio channel, microphone gain, transmit timeout and
 * operator identity, publishes them as StateFlows and saves every change to the single
 * "lorladex_channel_prefs" SharedPreferences file. Reading the saved values into the flows is
 * loadSaved's job; until it runs they hold their defaults. updateChannel fills gaps in an incoming
 * channel from per-callsign caches of repeater ID, time slot and CTCSS tone, and from the previous
 * channel when the repeater is the same. The request and clear pairs keep at most one pending
 * program, gain, timeout or device-ID change at a time. The volatile flags also track quit
 * requests and app and device boot counts.
 */
package com.lorladex.app.monitor

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import com.lorladex.app.model.ChannelProgramRequest
import com.lorladex.app.model.InterphoneChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ChannelStore {
    /**
     * Starts as a default InterphoneChannel; loadSaved replaces it only when a saved channel
     * exists, and updateChannel replaces it only when a compared field differs.
     */
    private val _channel = MutableStateFlow(InterphoneChannel())
    val channel: StateFlow<InterphoneChannel> = _channel.asStateFlow()

    private val _micGainDb = MutableStateFlow(0)
    val micGainDb: StateFlow<Int> = _micGainDb.asStateFlow()

    private val _transmitTimeoutSec = MutableStateFlow(60)
    val transmitTimeoutSec: StateFlow<Int> = _transmitTimeoutSec.asStateFlow()

    /**
     * Accepts a one-to-three character prefix, then a digit, then one to four letters; for example
     * GB7PS splits into GB, 7 and PS.
     */
    private val CALLSIGN_REGEX = Regex("^[A-Z0-9]{1,3}[0-9][A-Z]{1,4}$")

    private val _userCallsign = MutableStateFlow("")
    val userCallsign: StateFlow<String> = _userCallsign.asStateFlow()

    private val _userDmrId = MutableStateFlow<Int?>(null)
    val userDmrId: StateFlow<Int?> = _userDmrId.asStateFlow()

    private val _userOperatorName = MutableStateFlow("")
    val userOperatorName: StateFlow<String> = _userOperatorName.asStateFlow()

    private val _serviceConnected = MutableStateFlow(false)
    private val serviceConnected: StateFlow<Boolean> = _serviceConnected.asStateFlow()

    /**
     * The only gain values the store keeps; normalizeMicGainDb snaps any other value to one of
     * these steps.
     */
    val MIC_GAIN_STEPS_DB: List<Int> = listOf(0, 4, 8, 12, 16, 20)
    /**
     * Each pair holds the stored seconds and its display label; -1 stands for no limit and is
     * stored like any other option.
     */
    val TRANSMIT_TIMEOUT_OPTIONS: List<Pair<Int, String>> = listOf(
        15 to "15 s",
        30 to "30 s",
        60 to "60 s",
        120 to "120 s",
        -1 to "No limit"
    )

    /**
     * Pending fields are volatile because they are written and read through this shared object
     * rather than passed along; each stays set until its clear function runs or another request
     * replaces it.
     */
    @Volatile
    var pendingProgramRequest: ChannelProgramRequest? = null
        private set

    @Volatile
    var pendingMicGainDb: Int? = null
        private set

    @Volatile
    var pendingTransmitTimeoutSec: Int? = null
        private set

    @Volatile
    var pendingDeviceId: Int? = null
        private set

    @Volatile
    var returnAfterInterphoneBootPending: Boolean = false
        private set

    @Volatile
    var quitInterphonePending: Boolean = false
        private set

    /**
     * Held only between requestQuitInterphoneThenSelf and finishQuitAll.
     */
    @Volatile
    private var onQuitCompleteCallback: (() -> Unit)? = null

    /**
     * Set only by recordVerifiedAppBoot, so it stays false in a process that never calls it.
     */
    @Volatile
    var isFirstBootSession: Boolean = false
        private set

    @Volatile
    var appBootCount: Int = 0
        private set

    // Memory cache of callsign to DMR repeater ID
    private val knownRepeaters = mutableMapOf("GB7PS" to 234240)

    // Memory cache of callsign -> last known analogue CTCSS tone
    private val knownCtcss = mutableMapOf<String, String>()

    // Memory cache of callsign -> last known DMR time slot (1 or 2)
    private val knownTimeSlots = mutableMapOf<String, Int>()

    fun setServiceConnected(connected: Boolean) {
        _serviceConnected.value = connected
    }

    /**
     * The callsign is trimmed and upper-cased so that "gb7ps " and "GB7PS" share one entry. Blank
     * callsigns and non-positive IDs are ignored. The memory cache and the "bm_id_" preference are
     * both written, and apply() saves in the background.
     */
    fun rememberRepeaterId(context: Context, callsign: String, repeaterId: Int) {
        val clean = callsign.trim().uppercase()
        if (clean.isBlank() || repeaterId <= 0) return
        knownRepeaters[clean] = repeaterId
        context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)
            .edit().putInt("bm_id_$clean", repeaterId).apply()
    }

    /**
     * Looks in memory first, then in preferences, where -1 means nothing is stored. A hit from
     * preferences is copied into memory so later lookups skip the disk. Returns null for a blank
     * or unknown callsign.
     */
    fun lookupRepeaterId(context: Context, callsign: String): Int? {
        val clean = callsign.trim().uppercase()
        if (clean.isBlank()) return null

        knownRepeaters[clean]?.let { return it }

        val saved = context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)
            .getInt("bm_id_$clean", -1)
            .takeIf { it > 0 }

        if (saved != null) {
            knownRepeaters[clean] = saved
        }

        return saved
    }

    /**
     * Only slots 1 and 2 are stored; any other value, including the 0 used for "no slot", leaves
     * the caches untouched.
     */
    fun rememberTimeSlot(context: Context, callsign: String, timeSlot: Int) {
        val clean = callsign.trim().uppercase()
        if (clean.isBlank() || timeSlot !in 1..2) return

        knownTimeSlots[clean] = timeSlot
        context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)
            .edit().putInt("slot_$clean", timeSlot).apply()
    }

    /**
     * Returns 0 when no valid slot is known, so callers can chain it with takeIf { it in 1..2 }.
     */
    fun lookupTimeSlot(context: Context, callsign: String): Int {
        val clean = callsign.trim().uppercase()
        if (clean.isBlank()) return 0

        knownTimeSlots[clean]?.takeIf { it in 1..2 }?.let { return it }

        val saved = context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)
            .getInt("slot_$clean", 0)

        if (saved in 1..2) {
            knownTimeSlots[clean] = saved
            return saved
        }

        return 0
    }

    /**
     * Blank tones are not stored, so an analogue channel without a tone never erases a tone
     * remembered earlier.
     */
    fun rememberCtcss(context: Context, callsign: String, ctcss: String) {
        val clean = callsign.trim().uppercase()
        val tone = ctcss.trim()
        if (clean.isBlank() || tone.isBlank()) return

        knownCtcss[clean] = tone
        context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)
            .edit().putString("ctcss_$clean", tone).apply()
    }

    /**
     * Returns an empty string rather than null when nothing is known; an empty result is not
     * cached.
     */
    fun lookupCtcss(context: Context, callsign: String): String {
        val clean = callsign.trim().uppercase()
        if (clean.isBlank()) return ""

        knownCtcss[clean]?.let { return it }

        val saved = context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)
            .getString("ctcss_$clean", "")
            .orEmpty()

        if (saved.isNotBlank()) knownCtcss[clean] = saved
        return saved
    }

    /**
     * Reads the same flag that recordVerifiedAppBoot sets, so it reports true only until the first
     * recorded launch.
     */
    fun isFirstBoot(context: Context): Boolean {
        return !context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)
            .getBoolean("app_has_booted", false)
    }

    fun getAppBootCount(context: Context): Int {
        return context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)
            .getInt("app_boot_count", 0)
    }

    /** Records an app launch; returns whether it was the first launch ever. */
    fun recordVerifiedAppBoot(context: Context): Boolean {
        // Reads both old values before writing, so the result describes this launch: on a fresh
        // install the flag is false and the count is 0, so the count becomes 1 and the method
        // returns true.
        val prefs = context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)

        val wasFirstLaunchEver = !prefs.getBoolean("app_has_booted", false)
        val newBootCount = prefs.getInt("app_boot_count", 0) + 1

        // The in-memory copies are set at once, while the preference write finishes in the
        // background through apply().
        isFirstBootSession = wasFirstLaunchEver
        appBootCount = newBootCount

        prefs.edit()
            .putBoolean("app_has_booted", true)
            .putInt("app_boot_count", newBootCount)
            .apply()
        return wasFirstLaunchEver
    }

    /**
     * The running flag is trusted only if it was saved during the current device boot. After a
     * reboot the boot count differs, so a stale true reads as false.
     */
    fun isInterphoneRunning(context: Context): Boolean {
        val prefs = context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)
        val savedBootCount = prefs.getInt("interphone_boot_count", -1)
        val currentBootCount = getBootCount(context)
        
        if (savedBootCount != currentBootCount) {
            return false
        }
        return prefs.getBoolean("interphone_running", false)
    }

    /**
     * Stamps the flag with the current device boot count so that isInterphoneRunning can tell a
     * value from an earlier boot.
     */
    fun setInterphoneRunning(context: Context, running: Boolean) {
        val prefs = context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean("interphone_running", running)
            .putInt("interphone_boot_count", getBootCount(context))
            .apply()
    }

    fun getBootCount(context: Context): Int {
        // Any exception while reading the global boot count gives 0 instead of propagating.
        return try {
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)
        } catch (_: Exception) {
            0
        }
    }

    fun markReturnAfterInterphoneBoot(pending: Boolean) {
        returnAfterInterphoneBootPending = pending
    }

    /**
     * Each request clears the other pending requests and both the return and quit flags, so after
     * any request call at most one change is pending; this holds for all four request functions.
     */
    fun requestProgramChannel(request: ChannelProgramRequest) {
        returnAfterInterphoneBootPending = false
        quitInterphonePending = false
        pendingMicGainDb = null
        pendingTransmitTimeoutSec = null
        pendingDeviceId = null
        pendingProgramRequest = request
    }

    fun clearProgramChannelRequest() {
        pendingProgramRequest = null
    }

    fun requestSetMicGain(db: Int) {
        returnAfterInterphoneBootPending = false
        quitInterphonePending = false
        pendingProgramRequest = null
        pendingTransmitTimeoutSec = null
        pendingDeviceId = null
        pendingMicGainDb = normalizeMicGainDb(db)
    }

    fun clearMicGainRequest() {
        pendingMicGainDb = null
    }

    fun requestSetTransmitTimeout(seconds: Int) {
        returnAfterInterphoneBootPending = false
        quitInterphonePending = false
        pendingProgramRequest = null
        pendingMicGainDb = null
        pendingDeviceId = null
        pendingTransmitTimeoutSec = normalizeTransmitTimeoutSec(seconds)
    }

    fun clearTransmitTimeoutRequest() {
        pendingTransmitTimeoutSec = null
    }

    fun requestSetDeviceId(dmrId: Int) {
        // An ID outside 1..9,999,999 is dropped before anything is cleared, so any earlier pending
        // request survives.
        if (dmrId !in 1..9_999_999) return
        returnAfterInterphoneBootPending = false
        quitInterphonePending = false
        pendingProgramRequest = null
        pendingMicGainDb = null
        pendingTransmitTimeoutSec = null
        pendingDeviceId = dmrId
    }

    fun clearDeviceIdRequest() {
        pendingDeviceId = null
    }

    fun isValidAmateurCallsign(raw: String): Boolean {
        val clean = raw.trim().uppercase()
        // The regex allows at most eight characters, so in practice this length check only rejects
        // strings shorter than three.
        if (clean.length !in 3..10) return false // Amateur callsigns are 3 to 10 characters
        return clean.matches(CALLSIGN_REGEX)
    }

    /**
     * The all-digits check rejects signs and spaces inside the value. toIntOrNull returns null for
     * values too large for an Int, so they also give null.
     */
    fun parseValidDmrId(raw: String): Int? {
        val clean = raw.trim()
        if (clean.isEmpty() || !clean.all { it.isDigit() }) return null
        val id = clean.toIntOrNull() ?: return null
        return id.takeIf { it in 1..9_999_999 }
    }

    fun saveOperatorIdentity(
        context: Context,
        callsign: String,
        dmrId: Int,
        operatorName: String = ""
    ) {
        // The callsign is not checked against the callsign pattern here, and an out-of-range ID is
        // clamped rather than rejected; for example 0 is stored as 1.
        val cleanCall = callsign.trim().uppercase()
        val cleanId = dmrId.coerceIn(1, 9_999_999)
        val cleanName = operatorName.trim()
        
        _userCallsign.value = cleanCall
        _userDmrId.value = cleanId
        
        val edit = context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("user_callsign", cleanCall)
            .putInt("user_dmr_id", cleanId)
            
        // A blank name leaves the earlier stored name in place instead of clearing it.
        if (cleanName.isNotBlank()) {
            _userOperatorName.value = cleanName
            edit.putString("user_operator_name", cleanName)
        }
        
        edit.apply()
    }

    fun saveOperatorName(context: Context, operatorName: String) {
        val cleanName = operatorName.trim()
        if (cleanName.isBlank()) return
        // An unchanged name causes no preference write.
        if (_userOperatorName.value == cleanName) return
        
        _userOperatorName.value = cleanName
        context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)
            .edit().putString("user_operator_name", cleanName).apply()
    }

    fun normalizeTransmitTimeoutSec(seconds: Int): Int {
        // Any value that is not a listed option becomes 60; for example 45 gives 60, while -1
        // stays -1.
        return if (TRANSMIT_TIMEOUT_OPTIONS.any { it.first == seconds }) seconds else 60
    }

    fun formatTransmitTimeout(seconds: Int): String {
        val normalized = normalizeTransmitTimeoutSec(seconds)
        return TRANSMIT_TIMEOUT_OPTIONS.firstOrNull { it.first == normalized }?.second ?: "60 s"
    }

    /**
     * Takes the first one-to-three digit run: "120 s" gives 120, "45s" gives null because 45 is
     * not an option, and "1000" reads as 100, which is also not an option. Any of the three
     * no-limit phrases gives -1.
     */
    fun parseTransmitTimeoutSec(raw: String): Int? {
        val clean = raw.trim().lowercase()
        if (clean.isBlank()) return null
        return when {
            "no limit" in clean || "unlimited" in clean || "无限制" in clean -> -1
            else -> {
                val seconds = Regex("""(\d{1,3})""").find(clean)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.toIntOrNull()
                    ?: return null
                seconds.takeIf { value -> TRANSMIT_TIMEOUT_OPTIONS.any { it.first == value } }
            }
        }
    }

    /**
     * Skips out-of-range and unchanged IDs, so repeated reports of the same ID do not write to
     * preferences.
     */
    fun updateDeviceIdFromInterphone(context: Context, dmrId: Int) {
        if (dmrId !in 1..9_999_999) return
        if (_userDmrId.value == dmrId) return
        _userDmrId.value = dmrId
        context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)
            .edit().putInt("user_dmr_id", dmrId).apply()
    }

    /**
     * Picks the nearest step, and on a tie the first step in the list wins: 10 is two away from
     * both 8 and 12, so the result is 8. Values of 25 give 20, and -3 gives 0.
     */
    fun normalizeMicGainDb(db: Int): Int =
        MIC_GAIN_STEPS_DB.minByOrNull { kotlin.math.abs(it - db) } ?: 0

    /**
     * Only the digits are read, not the sign, so "+12 dB" gives 12. A number that is not a step,
     * such as 10, gives null rather than being snapped.
     */
    fun parseMicGainDb(raw: String): Int? {
        val number = Regex("""(\d{1,2})""").find(raw)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
            ?: return null

        return number.takeIf { it in MIC_GAIN_STEPS_DB }
    }

    fun updateMicGainDb(context: Context, db: Int) {
        val normalized = normalizeMicGainDb(db)
        if (_micGainDb.value == normalized) return

        _micGainDb.value = normalized
        context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)
            .edit()
            .putInt("micGainDb", normalized)
            .apply()
    }

    fun updateTransmitTimeoutSec(context: Context, seconds: Int) {
        val normalized = normalizeTransmitTimeoutSec(seconds)
        if (_transmitTimeoutSec.value == normalized) return

        _transmitTimeoutSec.value = normalized
        context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)
            .edit()
            .putInt("transmitTimeoutSec", normalized)
            .apply()
    }

    /**
     * Does not clear the other pending requests; it only cancels the return flag and arms the quit
     * flag with its callback.
     */
    fun requestQuitInterphoneThenSelf(onComplete: () -> Unit) {
        returnAfterInterphoneBootPending = false
        onQuitCompleteCallback = onComplete
        quitInterphonePending = true
    }

    fun finishQuitAll() {
        quitInterphonePending = false
        // The callback is taken and cleared before it runs, so each request fires its callback at
        // most once; a second finishQuitAll finds nothing to call.
        val cb = onQuitCompleteCallback
        onQuitCompleteCallback = null
        cb?.invoke()
    }

    fun loadSaved(context: Context) {
        val prefs = context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)

        // Stored values are normalized again, so a stored 10 loads as 8 and an unknown timeout
        // loads as 60.
        _micGainDb.value = normalizeMicGainDb(prefs.getInt("micGainDb", 0))
        _transmitTimeoutSec.value = normalizeTransmitTimeoutSec(prefs.getInt("transmitTimeoutSec", 60))
        _userCallsign.value = prefs.getString("user_callsign", "").orEmpty()
        val savedId = prefs.getInt("user_dmr_id", -1)
        _userDmrId.value = savedId.takeIf { it in 1..9_999_999 }
        _userOperatorName.value = prefs.getString("user_operator_name", "").orEmpty()

        // A missing rawTitle means no channel was ever saved, so the default channel is left in
        // place.
        if (!prefs.contains("rawTitle")) return

        val callsign = prefs.getString("repeaterCallsign", "GB7PS").orEmpty()
        val isAnalogFm = prefs.getBoolean("isAnalogFm", false)

        val savedTimeSlot = prefs.getInt("timeSlot", 0)

        // A missing or non-positive talkgroup falls back to 91.
        val savedTalkgroupId = prefs.getInt("talkgroupId", 91)
            .takeIf { it > 0 }
            ?: 91

        // updateChannel saves a null repeater ID as -1, so that value sends the lookup to the
        // per-callsign cache.
        val savedRepeaterId = if (isAnalogFm) {
            null
        } else {
            prefs.getInt("repeaterId", -1)
                .takeIf { it > 0 }
                ?: lookupRepeaterId(context, callsign)
        }

        val savedColorCode = if (isAnalogFm) {
            ""
        } else {
            normalizeColorCode(prefs.getString("colorCode", "").orEmpty())
        }

        // For analogue channels the slot, colour code, repeater ID and contact are forced empty,
        // and only the CTCSS tone is restored.
        val savedSlot = if (isAnalogFm) {
            0
        } else {
            savedTimeSlot.takeIf { it in 1..2 } ?: lookupTimeSlot(context, callsign)
        }

        val savedCtcss = if (isAnalogFm) {
            prefs.getString("ctcss", "")
                .orEmpty()
                .ifBlank { lookupCtcss(context, callsign) }
        } else {
            ""
        }

        _channel.value = InterphoneChannel(
            rawTitle = prefs.getString("rawTitle", "GB7PS(UHF)").orEmpty(),
            repeaterCallsign = callsign,
            txFreq = prefs.getString("txFreq", "").orEmpty(),
            rxFreq = prefs.getString("rxFreq", "").orEmpty(),
            colorCode = savedColorCode,
            timeSlot = savedSlot,
            ctcss = savedCtcss,
            isAnalogFm = isAnalogFm,
            power = prefs.getString("power", "").orEmpty(),
            contactRaw = if (isAnalogFm) {
                ""
            } else {
                prefs.getString("contactRaw", "").orEmpty()
            },

            talkgroupId = savedTalkgroupId,

            talkgroupName = if (isAnalogFm) "" else prefs.getString("talkgroupName", "").orEmpty(),

            repeaterId = savedRepeaterId,

            detectedAtMs = prefs.getLong("detectedAtMs", 0L),
            isLiveFromInterphone = prefs.getBoolean("isLiveFromInterphone", false),
        )
    }

    fun updateChannel(context: Context, updated: InterphoneChannel) {
        // The normalized callsign is the key for every cache lookup below and is also the callsign
        // that gets stored.
        val callsign = updated.repeaterCallsign.uppercase().trim()
        val previous = _channel.value
        val sameRepeaterAsPrevious = previous.repeaterCallsign.equals(callsign, ignoreCase = true)

        // Never inherit DMR details into analogue FM channels.
        val finalRepeaterId = if (updated.isAnalogFm) {
            null
        } else {
            // The order is: the value in the update, then the per-callsign cache, then the
            // previous channel's ID. The last source applies only when that channel was digital
            // and used the same callsign.
            updated.repeaterId
                ?: lookupRepeaterId(context, callsign)
                ?: previous.repeaterId.takeIf { !previous.isAnalogFm && sameRepeaterAsPrevious }
        }

        if (!updated.isAnalogFm && finalRepeaterId != null && finalRepeaterId > 0) {
            rememberRepeaterId(context, callsign, finalRepeaterId)
        }

        // Never allow FM -> DMR to inherit the time slot from the previous channel.
        val finalTimeSlot = if (updated.isAnalogFm) {
            0
        } else {
            // The same three-source order as the repeater ID. Slot 0 means unknown, so an update
            // carrying 0 falls through to the cache and then to the previous channel.
            updated.timeSlot.takeIf { it in 1..2 }
                ?: lookupTimeSlot(context, callsign).takeIf { it in 1..2 }
                ?: previous.timeSlot.takeIf { !previous.isAnalogFm && sameRepeaterAsPrevious && it in 1..2 }
                ?: 0
        }

        if (!updated.isAnalogFm && finalTimeSlot in 1..2) {
            rememberTimeSlot(context, callsign, finalTimeSlot)
        }

        val finalColorCode = if (updated.isAnalogFm) {
            ""
        } else {
            // A blank or unrecognized colour code keeps the previous digital channel's code on the
            // same repeater.
            normalizeColorCode(updated.colorCode).ifBlank {
                previous.colorCode.takeIf { !previous.isAnalogFm && sameRepeaterAsPrevious }.orEmpty()
            }
        }

        // Analogue FM channels carry no DMR contact details.
        val finalContactRaw = if (updated.isAnalogFm) {
            ""
        } else {
            updated.contactRaw
        }
        val finalCtcss = if (updated.isAnalogFm) {
            updated.ctcss.trim().ifBlank { lookupCtcss(context, callsign) }
        } else {
            ""
        }
        if (updated.isAnalogFm && finalCtcss.isNotBlank()) {
            rememberCtcss(context, callsign, finalCtcss)
        }

        // A talkgroup change drops any name in the update, so the name of the old group cannot
        // stick to the new ID. updateTalkgroupName can add a name afterwards, because its ID then
        // matches.
        val finalTalkgroupName = if (updated.isAnalogFm) {
            ""
        } else if (previous.talkgroupId != updated.talkgroupId) {
            ""
        } else {
            updated.talkgroupName
        }

        val final = updated.copy(
            repeaterCallsign = callsign,
            colorCode = finalColorCode,
            timeSlot = finalTimeSlot,
            ctcss = finalCtcss,
            contactRaw = finalContactRaw,
            talkgroupName = finalTalkgroupName,
            repeaterId = finalRepeaterId,
        )

        // detectedAtMs is not compared, so an update that differs only in its timestamp is neither
        // published nor saved.
        val changed = previous.rawTitle != final.rawTitle ||
            previous.repeaterCallsign != final.repeaterCallsign ||
            previous.txFreq != final.txFreq ||
            previous.rxFreq != final.rxFreq ||
            previous.colorCode != final.colorCode ||
            previous.timeSlot != final.timeSlot ||
            previous.ctcss != final.ctcss ||
            previous.isAnalogFm != final.isAnalogFm ||
            previous.power != final.power ||
            previous.contactRaw != final.contactRaw ||
            previous.talkgroupId != final.talkgroupId ||
            previous.talkgroupName != final.talkgroupName ||
            previous.repeaterId != final.repeaterId ||
            previous.isLiveFromInterphone != final.isLiveFromInterphone

        if (!changed) return

        // The flow is updated before the preferences, so collectors see the new channel while
        // apply() finishes writing in the background.
        _channel.value = final

        context.applicationContext
            .getSharedPreferences("lorladex_channel_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("rawTitle", final.rawTitle)
            .putString("repeaterCallsign", final.repeaterCallsign)
            .putString("txFreq", final.txFreq)
            .putString("rxFreq", final.rxFreq)
            .putString("colorCode", final.colorCode)
            .putInt("timeSlot", final.timeSlot)
            .putString("ctcss", final.ctcss)
            .putBoolean("isAnalogFm", final.isAnalogFm)
            .putString("power", final.power)
            .putString("contactRaw", final.contactRaw)
            .putInt("talkgroupId", final.talkgroupId)
            .putString("talkgroupName", final.talkgroupName)
            .putInt("repeaterId", final.repeaterId ?: -1)

            .putLong("detectedAtMs", final.detectedAtMs)
            .putBoolean("isLiveFromInterphone", final.isLiveFromInterphone)
            .apply()
    }

    fun updateTalkgroupName(context: Context, tgId: Int, name: String) {
        val cleanName = name.trim()
        if (cleanName.isEmpty()) return
        val currentChannel = _channel.value
        // Only names for the talkgroup currently selected are accepted; a name for any other ID is
        // ignored.
        if (currentChannel.talkgroupId == tgId && currentChannel.talkgroupName != cleanName) {
            updateChannel(context, currentChannel.copy(talkgroupName = cleanName))
        }
    }

    fun isAccessibilityEnabled(context: Context): Boolean {
        val expected = ComponentName(
            context,
            InterphoneChannelService::class.java
        ).flattenToString()

        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false

        // The setting is a colon-separated list of component names. An entry counts as a match if
        // it equals this app's flattened name, or if it ends with a slash followed by the
        // service's full class name.
        return enabled.split(':').any { service ->
            service.equals(expected, ignoreCase = true) ||
                service.endsWith("/${InterphoneChannelService::class.java.name}", ignoreCase = true)
        }
    }

    fun extractCallsign(rawTitle: String): String {
        // Only text before the first parenthesis is used, so "GB7PS(UHF)" gives "GB7PS". With no
        // run of three to eight letters or digits, the whole upper-cased prefix is returned.
        val before = rawTitle.substringBefore("(").trim().uppercase()

        val match = Regex("""[A-Z0-9]{3,8}""").find(before)
        return match?.value ?: before
    }

    fun extractTalkgroup(contactText: String): Int? {
        // Returns the first run of up to eight digits, so "TG 2350" gives 2350, or null if the
        // text has no digits.
        val match = Regex("""(\d{1,8})""").find(contactText)
        return match?.groupValues?.getOrNull(1)?.toIntOrNull()
    }

    fun normalizeColorCode(raw: String): String {
        // Reads the first one or two digits: "CC 7" gives "7".
        val number = Regex("""(\d{1,2})""").find(raw)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()

        return if (number != null && number in 0..15) {
            number.toString()
        } else {
            // Values outside the 0..15 colour code range are kept as entered.
            raw.trim()
        }
    }

    fun parseFrequencyMHz(raw: String): Double? {
        val match = Regex("""(\d+(?:\.\d+)?)""").find(raw) ?: return null
        val value = match.groupValues[1].toDoubleOrNull() ?: return null

        if (value <= 0.0) return null

        // Values above 1000 are treated as hertz, so 439500000 gives 439.5; values up to 1000 are
        // taken as megahertz already.
        return if (value > 1_000.0) {
            value / 1_000_000.0
        } else {
            value
        }
    }

    fun frequenciesMatch(rawA: String, rawB: String): Boolean {
        val a = parseFrequencyMHz(rawA) ?: return false
        val b = parseFrequencyMHz(rawB) ?: return false
        // The tolerance is 0.0005 MHz, which is 500 Hz, so "439.5000" and "439500000" match.
        return kotlin.math.abs(a - b) < 0.0005
    }
}
