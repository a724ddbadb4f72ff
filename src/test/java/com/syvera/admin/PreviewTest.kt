/*
 * Checks the preview on the main screen after sign-in. It covers the numbers and time slots drawn
 * from stubs/state.json, and the status text, colours and indicator drawable for the off, live,
 * fixed-result and disconnected states. It also checks the delayed reconnect.
 */
package com.syvera.admin

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PreviewTest : AppTest() {
    private lateinit var main: MainActivity

    private fun view(id: Int): TextView = main.findViewById(id)
    private fun status() = text(view(R.id.previewLiveStatus))
    private fun color(id: Int) = ContextCompat.getColor(main, id)
    /**
     * createdFromResId gives the resource the indicator's background was loaded from, so the tests
     * compare drawable ids, not drawables.
     */
    private fun indicator() = shadowOf(main.findViewById<View>(R.id.previewLiveIndicator).background).createdFromResId

    @Test
    fun showsServerStateAndFollowsLiveToggle() {
        main = signIn()
        // The state arrives over the feed asynchronously, so the test waits for the main number
        // before reading the rest; all expected values come from stubs/state.json.
        waitFor { text(view(R.id.previewMainNumber)) == "27" }
        assertEquals("1,234.56", text(view(R.id.previewSetValue)))
        assertEquals("7,890.12", text(view(R.id.previewValueValue)))
        assertEquals("Updated : 12/12/2026 10:30:00", text(view(R.id.previewUpdatedTime)))
        val slots = listOf(R.id.previewSlot1, R.id.previewSlot2, R.id.previewSlot3, R.id.previewSlot4, R.id.previewSlot5, R.id.previewSlot6)
        // {"result":"42"}, the bare string "17", ..., and a missing 6:00 PM slot.
        assertEquals(listOf("42", "17", "05", "63", "88", "?"), slots.map { text(view(it)) })
        assertEquals(color(R.color.white), view(R.id.previewMainNumber).currentTextColor)
        assertEquals("LIVE OFF - ရပ်ထားသည်", status())
        assertEquals(color(R.color.live_red), view(R.id.previewLiveStatus).currentTextColor)
        assertEquals(R.drawable.live_indicator_off, indicator())

        WebSocketManager.getInstance().sendToggleLive(true)
        waitFor { status() == "LIVE ON - Auto Random" }
        assertEquals(color(R.color.live_green), view(R.id.previewLiveStatus).currentTextColor)
        assertEquals(R.drawable.live_indicator_on, indicator())
    }

    @Test
    fun fixedResultShowsGreenNumberEvenWhenNotLive() {
        server.state.put("isResultFixed", true)
        main = signIn()
        waitFor { status() == "RESULT ပြထားသည် - Auto Random ရပ်ထားသည်" }
        assertEquals(color(R.color.live_green), view(R.id.previewMainNumber).currentTextColor)
        assertEquals(R.drawable.live_indicator_on, indicator())
    }

    @Test
    fun stoppedServerShowsDisconnectedThenError() {
        main = signIn()
        waitFor { text(view(R.id.previewMainNumber)) == "27" }
        server.stop()
        // The text after the prefix is the message of the exception that ended the socket.
        waitFor { status() == "ဆာဗာ ချိတ်ဆက်မှု: Software caused connection abort" }
        assertEquals(R.drawable.live_indicator_off, indicator())

        // The reconnect, 5 s later, finds no server.
        shadowOf(main.mainLooper).idleFor(Duration.ofSeconds(5))
        waitFor { status().startsWith("ဆာဗာ ချိတ်ဆက်မှု: Failed to connect") }
        assertEquals(color(R.color.live_red), view(R.id.previewLiveStatus).currentTextColor)
    }
}
