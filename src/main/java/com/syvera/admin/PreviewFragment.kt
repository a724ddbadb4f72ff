/*
 * Renders server state pushed by the WebSocketManager singleton into a read-only preview card:
 * main number, set and value figures, update time, six time-slot results and a connection/live
 * status banner. The fragment inflates its layout, binds every view once in onViewCreated, then
 * registers itself as a listener on each resume and unregisters when its view is destroyed. All
 * state arrives through the listener callbacks. onStateUpdate fills the whole card from one JSON
 * object, while the connection callbacks only rewrite the banner.
 */
package com.syvera.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import org.json.JSONObject

/**
 * PreviewFragment
 * Shows a live preview of the main display:
 *   - Large main number
 *   - Set:xxx | Value:xxx
 *   - Updated time
 *   - 6 time-slot grid
 *   - LIVE ON/OFF indicator
 */
class PreviewFragment : Fragment(), WebSocketManager.Listener {
    private lateinit var previewMainNumber: TextView
    private lateinit var previewSetValue: TextView
    private lateinit var previewValueValue: TextView
    private lateinit var previewUpdatedTime: TextView
    private lateinit var previewSlot1: TextView
    private lateinit var previewSlot2: TextView
    private lateinit var previewSlot3: TextView
    private lateinit var previewSlot4: TextView
    private lateinit var previewSlot5: TextView
    private lateinit var previewSlot6: TextView
    private lateinit var previewLiveBanner: LinearLayout
    private lateinit var previewLiveIndicator: View
    private lateinit var previewLiveStatus: TextView

    /**
     * Keys looked up inside the "timeSlots" object; index i feeds previewSlot(i+1), so this order
     * must match the slot views listed in onStateUpdate.
     */
    private val timeSlotKeys = listOf("8:00 AM", "10:00 AM", "12:00 PM", "2:00 PM", "4:00 PM", "6:00 PM")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_preview, container, false)
    }

    /**
     * Every lateinit view is assigned here, so callbacks that touch them rely on this having run
     * first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        previewMainNumber = view.findViewById(R.id.previewMainNumber)
        previewSetValue = view.findViewById(R.id.previewSetValue)
        previewValueValue = view.findViewById(R.id.previewValueValue)
        previewUpdatedTime = view.findViewById(R.id.previewUpdatedTime)
        previewSlot1 = view.findViewById(R.id.previewSlot1)
        previewSlot2 = view.findViewById(R.id.previewSlot2)
        previewSlot3 = view.findViewById(R.id.previewSlot3)
        previewSlot4 = view.findViewById(R.id.previewSlot4)
        previewSlot5 = view.findViewById(R.id.previewSlot5)
        previewSlot6 = view.findViewById(R.id.previewSlot6)
        previewLiveBanner = view.findViewById(R.id.previewLiveBanner)
        previewLiveIndicator = view.findViewById(R.id.previewLiveIndicator)
        previewLiveStatus = view.findViewById(R.id.previewLiveStatus)
    }

    override fun onResume() {
        super.onResume()
        // Registration happens on every resume, and removal only happens in onDestroyView, so
        // callbacks can arrive between those two points.
        WebSocketManager.getInstance().addListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        WebSocketManager.getInstance().removeListener(this)
    }

    // ===== Listener callbacks =====

    override fun onConnected() {
        // Each callback returns early when the fragment is detached, because requireContext()
        // would throw and the views may be stale.
        if (!isAdded) return
        previewLiveBanner.visibility = View.VISIBLE
        previewLiveStatus.text = "ဆာဗာ ချိတ်ဆက်ပြီး"
        previewLiveStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.live_green))
    }

    override fun onDisconnected() {
        if (!isAdded) return
        previewLiveBanner.visibility = View.VISIBLE
        // Disconnection switches the indicator to its off drawable and shows a fixed message in
        // red, regardless of the last state received.
        previewLiveIndicator.setBackgroundResource(R.drawable.live_indicator_off)
        previewLiveStatus.text = "ဆာဗာ ချိတ်ဆက်မှု: Software caused connection abort"
        previewLiveStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.live_red))
    }

    override fun onStateUpdate(data: JSONObject) {
        if (!isAdded) return

        // Missing keys fall back to defaults, so an empty object {} shows "00", "0.00", "0.00",
        // "Updated : --" and takes the LIVE OFF branch.
        val isLive = data.optBoolean("isLive", false)
        val isResultFixed = data.optBoolean("isResultFixed", false)

        val mainNumber = data.optString("mainNumber", "00")
        val setValue = data.optString("setValue", "0.00")
        val valueValue = data.optString("valueValue", "0.00")
        val updatedTime = data.optString("updatedTime", "--")

        // Update preview card
        previewMainNumber.text = mainNumber
        previewSetValue.text = setValue
        previewValueValue.text = valueValue
        previewUpdatedTime.text = "Updated : $updatedTime"

        // Main number color
        if (isResultFixed) {
            // A fixed result is marked by a green main number; otherwise the number is drawn in
            // white.
            previewMainNumber.setTextColor(ContextCompat.getColor(requireContext(), R.color.live_green))
        } else {
            previewMainNumber.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        }

        // LIVE banner
        previewLiveBanner.visibility = View.VISIBLE
        // isResultFixed is checked before isLive, so {isLive:true, isResultFixed:true} shows the
        // result-fixed message rather than "LIVE ON". Only when both flags are false does the red
        // off state appear.
        when {
            isResultFixed -> {
                previewLiveIndicator.setBackgroundResource(R.drawable.live_indicator_on)
                previewLiveStatus.text = "RESULT ပြထားသည် - Auto Random ရပ်ထားသည်"
                previewLiveStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.live_green))
            }
            isLive -> {
                previewLiveIndicator.setBackgroundResource(R.drawable.live_indicator_on)
                previewLiveStatus.text = "LIVE ON - Auto Random"
                previewLiveStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.live_green))
            }
            else -> {
                previewLiveIndicator.setBackgroundResource(R.drawable.live_indicator_off)
                previewLiveStatus.text = "LIVE OFF - ရပ်ထားသည်"
                previewLiveStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.live_red))
            }
        }

        // Time slots
        val timeSlots = data.optJSONObject("timeSlots")
        // When "timeSlots" is absent, the six slot views keep whatever text they already had.
        if (timeSlots != null) {
            val slotViews = listOf(previewSlot1, previewSlot2, previewSlot3, previewSlot4, previewSlot5, previewSlot6)
            for (i in timeSlotKeys.indices) {
                // opt gives null for a missing key, which becomes "?". A JSONObject contributes
                // its "result" field, a String is shown as is, and any other type (for example a
                // number) becomes "?". For instance, {"8:00 AM":{"result":"42"},"10:00 AM":"17"}
                // sets slot 1 to "42", slot 2 to "17" and slots 3–6 to "?".
                val slotData = timeSlots.opt(timeSlotKeys[i])
                val result = when (slotData) {
                    is JSONObject -> slotData.optString("result", "?")
                    is String -> slotData
                    else -> "?"
                }
                slotViews[i].text = result
            }
        }
    }

    /**
     * The error text is appended to a fixed prefix and shown in red with the off indicator,
     * replacing any live status.
     */
    override fun onError(error: String) {
        if (!isAdded) return
        previewLiveBanner.visibility = View.VISIBLE
        previewLiveIndicator.setBackgroundResource(R.drawable.live_indicator_off)
        previewLiveStatus.text = "ဆာဗာ ချိတ်ဆက်မှု: $error"
        previewLiveStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.live_red))
    }
}
