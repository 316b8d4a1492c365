/*
 * Stand-in for Prize Interphone (com.pri.prizeinterphone), the phone's own radio app, which is not
 * here. It keeps a model of 16 channels and the radio settings and shows it to the accessibility
 * service as PROJECT.md's screen contract says, through Robolectric's shadows: one window whose
 * fields are a label node followed by an editable value node, with Save and Exit buttons. It applies
 * the service's ACTION_SET_TEXT and ACTION_CLICK to its model and sends the events Android would:
 * a window event when it comes to the front, a content event after Save.
 */
package com.lorladex.stubs

import android.accessibilityservice.AccessibilityService
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import java.util.Locale
import org.robolectric.Shadows.shadowOf

class PrizeInterphoneStandIn(deviceId: String) {

    /** Channels 01 to 16, each by its field labels; channel 01 is the local repeater, the rest PMR446. */
    private val channels: List<MutableMap<String, String>> = List(16) { index ->
        linkedMapOf(
            "Channel name" to String.format(Locale.US, "PMR %02d", index + 1),
            "RX frequency" to mhz(446.00625 + index * 0.0125),
            "TX frequency" to mhz(446.00625 + index * 0.0125),
            "Mode" to "Analog",
            "Color code" to "CC1",
            "Time slot" to "Slot 1",
            "Contact" to "Group 9",
            "Power" to "Low power",
            "CTCSS" to "None"
        )
    }.also {
        it[0].putAll(
            mapOf(
                "Channel name" to "GB7PS(UHF)",
                "RX frequency" to "439.662500",
                "TX frequency" to "430.662500",
                "Mode" to "Digital",
                "Color code" to "CC7",
                "Contact" to "Group 91"
            )
        )
    }

    private val settings = linkedMapOf("Mic gain" to "4 dB", "Transmit timeout" to "60 s", "Device ID" to deviceId)

    /** What the service has written since the last Save. */
    private val edits = linkedMapOf<String, String>()

    private var selected = 0

    /** The service that Android has connected, or null while accessibility is off. */
    var service: AccessibilityService? = null

    var isRunning = false
        private set

    /** The channel shown, "01" to "16". */
    val channelLabel: String get() = String.format(Locale.US, "%02d", selected + 1)

    fun channel(number: Int): Map<String, String> = channels[number - 1]

    fun setting(label: String): String = settings.getValue(label)

    /** What a user does with the radio's channel knob. */
    fun select(number: Int) {
        selected = number - 1
    }

    /** Its launch intent was started: it comes to the front, and the service gets its window event. */
    fun launch() {
        isRunning = true
        show(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
    }

    private fun show(eventType: Int) {
        val service = service ?: return
        val root = screen()
        val window = AccessibilityWindowInfo.obtain()
        shadowOf(window).setRoot(root)
        shadowOf(service).setRootInActiveWindow(root)
        shadowOf(service).setWindows(listOf(window))
        service.onAccessibilityEvent(AccessibilityEvent(eventType).apply { packageName = PACKAGE })
    }

    private fun screen(): AccessibilityNodeInfo {
        val root = node("android.widget.LinearLayout")
        val fields = linkedMapOf("Channel" to channelLabel) + channels[selected] + settings
        for ((label, value) in fields) {
            shadowOf(root).addChild(node("android.widget.TextView", label))
            val field = node("android.widget.EditText", value).apply { isEditable = true }
            shadowOf(field).setOnPerformActionListener { action, arguments ->
                val text = arguments?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
                if (action == AccessibilityNodeInfo.ACTION_SET_TEXT && text != null) edits[label] = text.toString()
                action == AccessibilityNodeInfo.ACTION_SET_TEXT
            }
            shadowOf(root).addChild(field)
        }
        shadowOf(root).addChild(button("Save") { save() })
        shadowOf(root).addChild(button("Exit") { exit() })
        return root
    }

    /** A written channel number selects that channel first; the other values then go into it. */
    private fun save() {
        edits.remove("Channel")?.toIntOrNull()?.takeIf { it in 1..16 }?.let { selected = it - 1 }
        for ((label, value) in edits) {
            when (label) {
                in settings -> settings[label] = value
                // Frequencies are written in Hz and shown in MHz.
                "RX frequency", "TX frequency" -> channels[selected][label] =
                    value.trim().toDoubleOrNull()?.let { mhz(if (it > 1_000.0) it / 1_000_000.0 else it) } ?: value
                else -> channels[selected][label] = value
            }
        }
        edits.clear()
        // Android sends the content event after the click has returned.
        Handler(Looper.getMainLooper()).post { show(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) }
    }

    private fun exit() {
        isRunning = false
        service?.let {
            shadowOf(it).setRootInActiveWindow(null)
            shadowOf(it).setWindows(emptyList())
        }
    }

    private fun node(className: String, text: String? = null) = AccessibilityNodeInfo.obtain().apply {
        packageName = PACKAGE
        this.className = className
        this.text = text
    }

    private fun button(text: String, onClick: () -> Unit) = node("android.widget.Button", text).apply {
        isClickable = true
        shadowOf(this).setOnPerformActionListener { action, _ ->
            if (action == AccessibilityNodeInfo.ACTION_CLICK) onClick()
            action == AccessibilityNodeInfo.ACTION_CLICK
        }
    }

    private fun mhz(value: Double) = String.format(Locale.US, "%.6f", value)

    companion object {
        const val PACKAGE = "com.pri.prizeinterphone"
    }
}
