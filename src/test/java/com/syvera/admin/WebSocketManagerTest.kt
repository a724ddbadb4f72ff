package com.syvera.admin

import android.os.Looper
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class WebSocketManagerTest : AppTest() {
    private val manager get() = WebSocketManager.getInstance()
    /**
     * The manager passes this to onError both when the server answers authError and when a command
     * is refused for lack of a token.
     */
    private val expired = "error: Session expired. Please sign in again."

    private class Recorder : WebSocketManager.Listener, WebSocketManager.HistoryListener {
        val events = CopyOnWriteArrayList<String>()
        var state: JSONObject? = null
        var history: JSONArray? = null
        override fun onConnected() { events += "connected" }
        override fun onDisconnected() { events += "disconnected" }
        override fun onError(error: String) { events += "error: $error" }
        override fun onStateUpdate(data: JSONObject) { state = data }
        override fun onHistoryUpdate(historyArray: JSONArray) { history = historyArray }
    }

    private fun connected(recorder: Recorder = Recorder()): Recorder {
        manager.addListener(recorder)
        manager.connect()
        waitFor { recorder.state != null }
        return recorder
    }

    @Test
    fun authIsSentOnOpenAndWhenSetAndAuthErrorReachesListeners() {
        val before = issueToken()
        manager.setAuthToken(before)
        val recorder = connected()
        waitFor { server.received.contains("""{"type":"auth","token":"$before"}""") }
        waitFor { ShadowLog.getLogsForTag("WebSocketManager").any { it.msg == "Admin session authenticated" } }

        val after = issueToken()
        // Setting a token on an open socket sends a new auth message at once.
        manager.setAuthToken(after)
        waitFor { server.received.contains("""{"type":"auth","token":"$after"}""") }
        assertFalse(recorder.events.contains(expired))

        val second = Recorder().also { manager.addListener(it) }
        manager.setAuthToken("never-issued")
        // The authError answer reaches every registered listener, including one added after
        // connecting.
        waitFor { recorder.events.contains(expired) && second.events.contains(expired) }
    }

    @Test
    fun adminCommandsCarryTheTokenAndChangeTheState() {
        val token = issueToken()
        manager.setAuthToken(token)
        val recorder = connected()

        manager.sendToggleLive(true)
        waitFor { recorder.state!!.getBoolean("isLive") }
        manager.sendUpdateTimeSlot("6:00 PM", "99")
        waitFor { recorder.state!!.getJSONObject("timeSlots").optJSONObject("6:00 PM")?.getString("result") == "99" }
        manager.sendRaw("""{"type":"toggleLive","isLive":false}""")
        waitFor { !recorder.state!!.getBoolean("isLive") }
        val admin = server.received.map { JSONObject(it) }.filter { it.getString("type") != "auth" }
        assertEquals(listOf(token, token, token), admin.map { it.getString("authToken") })

        // Text that is not JSON is still sent as it stands.
        manager.sendRaw("not json")
        waitFor { server.received.last() == "not json" }

        manager.setAuthToken(null)
        val sent = server.received.size
        manager.sendToggleLive(true)
        waitFor { recorder.events.contains(expired) }
        assertEquals(sent, server.received.size)
        assertFalse(server.state.getBoolean("isLive"))
    }

    @Test
    fun historyReachesHistoryListenersAndLateListenersGetLastState() {
        manager.setAuthToken(issueToken())
        val recorder = connected()
        manager.addHistoryListener(recorder)
        manager.sendUpdateTimeSlot("8:00 AM", "11")
        waitFor { recorder.history != null }
        assertEquals("""[{"time":"8:00 AM","result":"11"}]""", recorder.history.toString())

        manager.removeHistoryListener(recorder)
        recorder.history = null
        manager.sendUpdateTimeSlot("10:00 AM", "22")
        waitFor { recorder.state!!.getJSONObject("timeSlots").optJSONObject("10:00 AM")?.getString("result") == "22" }
        assertNull(recorder.history)

        val late = Recorder()
        manager.addListener(late)
        shadowOf(Looper.getMainLooper()).idle()
        // The late listener receives the last state only after the main looper runs, so the replay
        // is posted there rather than delivered inside addListener.
        assertEquals(recorder.state.toString(), late.state.toString())
    }

    @Test
    fun reconnectsFiveSecondsAfterServerCloseButNotAfterDisconnect() {
        // A second connect() while the handshake is pending opens no second socket.
        manager.connect()
        val recorder = connected()
        // closeFeed closes the socket with code 1001, as a server going away does.
        server.closeFeed()
        waitFor { recorder.events.contains("disconnected") }
        // The state changes while disconnected, so seeing "55" later proves that a new connection
        // was opened.
        server.state.put("mainNumber", "55")

        // Four seconds of looper time, plus a real pause for any socket that would have started,
        // must show no reconnect yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, recorder.events.count { it == "connected" })
        // The fifth second runs the scheduled reconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor { recorder.state!!.optString("mainNumber") == "55" }
        assertTrue(manager.isConnected())

        // A disconnect asked for by the app still reports onDisconnected, but schedules no
        // reconnect, even after 10 s.
        manager.disconnect()
        waitFor { recorder.events.count { it == "disconnected" } == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, recorder.events.count { it == "connected" })
        assertFalse(manager.isConnected())
    }
}
