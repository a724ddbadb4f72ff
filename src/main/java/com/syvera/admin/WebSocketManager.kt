/*
 * Keeps one shared WebSocket connection to a results feed, sends admin commands over it and hands
 * incoming JSON messages to registered listeners. Listeners are always called through a
 * main-looper Handler, so UI code can react directly. After connect() the socket opens, the token
 * from setAuthToken is sent as an "auth" message, and "update" and "historyUpdate" messages are
 * dispatched by their type field. The latest update is cached and replayed to listeners added
 * later. If the socket closes or fails, a reconnect is tried every five seconds until disconnect()
 * turns reconnection off.
 */
package com.syvera.admin

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class WebSocketManager {

    private var client: OkHttpClient? = null
    private var webSocket: WebSocket? = null
    /**
     * Set true only in onOpen and cleared on close, failure or disconnect, so it means the
     * handshake finished and not just that a socket exists.
     */
    private var isConnected = false
    /**
     * Cleared only by disconnect(); connect() sets it again, so an explicit disconnect is what
     * stops the reconnect loop.
     */
    private var shouldReconnect = true
    /**
     * An empty value means no auth message is sent and admin messages are refused.
     */
    private var authToken = ""

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A separate Handler lets disconnect() cancel pending reconnects without dropping listener
     * callbacks already queued on mainHandler.
     */
    private var reconnectHandler = Handler(Looper.getMainLooper())

    /** Last state received in an "update" message; replayed to newly added listeners. */
    private var lastState: JSONObject? = null

    /**
     * Copy-on-write lets the dispatch loops iterate safely while a listener adds or removes itself
     * from inside a callback.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val historyListeners = CopyOnWriteArrayList<HistoryListener>()

    fun setListener(listener: Listener?) {
        // No-op; listeners are registered through addListener.
    }

    interface Listener {
        fun onConnected()
        fun onDisconnected()
        fun onError(error: String)
        fun onStateUpdate(data: JSONObject)
    }

    interface HistoryListener {
        fun onHistoryUpdate(historyArray: JSONArray)
    }

    /**
     * Adding the same listener twice does nothing, and the cached state is posted, so the replay
     * arrives after this call returns.
     */
    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
            lastState?.let { state ->
                mainHandler.post { listener.onStateUpdate(state) }
            }
        }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun addHistoryListener(listener: HistoryListener) {
        if (!historyListeners.contains(listener)) historyListeners.add(listener)
    }

    fun removeHistoryListener(listener: HistoryListener) {
        historyListeners.remove(listener)
    }

    /**
     * Null becomes empty and whitespace is trimmed, so " abc " is stored as "abc". If already
     * connected, auth is sent now; otherwise onOpen sends it.
     */
    fun setAuthToken(token: String?) {
        authToken = token?.trim().orEmpty()
        sendAuthIfNeeded()
    }

    fun connect() {
        shouldReconnect = true
        // When already connected or connecting, the only effect is to turn reconnection back on.
        if (isConnected || webSocket != null) return

        // A read timeout of 0 disables it for the long-lived socket, while the 30-second pings
        // detect dead connections instead.
        client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder()
            // The JVM property syvera.feed.url points the feed elsewhere.
            .url(System.getProperty("syvera.feed.url", "wss://api.results-feed.example"))
            .build()

        // These callbacks run on OkHttp's threads, which is why every listener call is posted to
        // mainHandler.
        webSocket = client?.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(TAG, "WebSocket connected")
                isConnected = true
                sendAuthIfNeeded()
                mainHandler.post {
                    for (l in listeners) l.onConnected()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val msg = JSONObject(text)
                    // A missing type reads as an empty string, and unknown types fall through with
                    // no effect.
                    when (msg.optString("type")) {
                        "authOk" -> {
                            Log.d(TAG, "Admin session authenticated")
                        }
                        "authError" -> {
                            mainHandler.post {
                                for (l in listeners) {
                                    l.onError("Session expired. Please sign in again.")
                                }
                            }
                        }
                        "update" -> {
                            // A missing or non-object "data" throws, and the catch logs it, so
                            // lastState keeps its previous value.
                            val data = msg.getJSONObject("data")
                            lastState = data
                            mainHandler.post {
                                for (l in listeners) l.onStateUpdate(data)
                            }
                        }
                        "historyUpdate" -> {
                            val dataArray = msg.getJSONArray("data")
                            mainHandler.post {
                                for (l in historyListeners) l.onHistoryUpdate(dataArray)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing message: ${e.message}")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Replying with close code 1000 completes the close handshake so that onClosed
                // follows.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closed: $reason")
                isConnected = false
                // The identity check stops a callback from an old socket from clearing a newer
                // socket that a reconnect has already opened.
                if (this@WebSocketManager.webSocket == webSocket) this@WebSocketManager.webSocket = null
                mainHandler.post {
                    for (l in listeners) l.onDisconnected()
                }
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket error: ${t.message}")
                isConnected = false
                if (this@WebSocketManager.webSocket == webSocket) this@WebSocketManager.webSocket = null
                mainHandler.post {
                    for (l in listeners) {
                        l.onDisconnected()
                        l.onError(t.message ?: "Connection failed")
                    }
                }
                scheduleReconnect()
            }
        })
    }

    /**
     * Turning reconnection off before closing stops the resulting close from scheduling a new
     * connection.
     */
    fun disconnect() {
        shouldReconnect = false
        reconnectHandler.removeCallbacksAndMessages(null)
        webSocket?.close(1000, "User disconnect")
        webSocket = null
        isConnected = false
    }

    fun sendToggleLive(isLive: Boolean) {
        val msg = JSONObject().apply {
            put("type", "toggleLive")
            put("isLive", isLive)
        }
        sendJson(msg)
    }

    fun sendUpdateTimeSlot(time: String, result: String) {
        val msg = JSONObject().apply {
            put("type", "updateTimeSlot")
            put("time", time)
            put("result", result)
        }
        sendJson(msg)
    }

    /**
     * Text that parses as JSON goes through sendJson, so admin types still get the token added or
     * are refused.
     */
    fun sendRaw(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            sendJson(json)
        } catch (e: Exception) {
            webSocket?.send(jsonString)
        }
    }

    /**
     * Called after both close and failure. Conditions are checked again when the 5000 ms delay
     * ends, because a disconnect or another connect may have happened in the meantime.
     */
    private fun scheduleReconnect() {
        if (!shouldReconnect) return
        reconnectHandler.postDelayed({
            if (shouldReconnect && !isConnected) {
                Log.d(TAG, "Attempting reconnect...")
                connect()
            }
        }, RECONNECT_DELAY)
    }

    /**
     * Called from both setAuthToken and onOpen, so auth goes out once the token is set and the
     * socket is open, whichever happens last.
     */
    private fun sendAuthIfNeeded() {
        if (!isConnected || authToken.isBlank()) return
        val msg = JSONObject().apply {
            put("type", "auth")
            put("token", authToken)
        }
        webSocket?.send(msg.toString())
    }

    /**
     * Admin messages get the token added before sending, so toggleLive(true) with token "abc" is
     * sent as {"type":"toggleLive","isLive":true,"authToken":"abc"}. Without a token, listeners
     * get an error and nothing is sent. With no socket, the message is silently dropped.
     */
    private fun sendJson(msg: JSONObject) {
        val type = msg.optString("type")
        if (isAdminMessage(type)) {
            if (authToken.isBlank()) {
                mainHandler.post {
                    for (l in listeners) l.onError("Session expired. Please sign in again.")
                }
                return
            }
            // This changes the caller's JSONObject in place.
            msg.put("authToken", authToken)
        }
        webSocket?.send(msg.toString())
    }

    // Message types that must carry the admin auth token.
    private fun isAdminMessage(type: String): Boolean = when (type) {
        "toggleLive",
        "updateTimeSlot",
        "updateNotiMessage",
        "updateThreeD",
        "testStart",
        "testStop",
        "updateSentMessage",
        "addDemo2d",
        "updateDemo2d",
        "deleteDemo2d",
        "addDemo3d",
        "updateDemo3d",
        "deleteDemo3d",
        "deleteHistory",
        "deleteThreeDHistory" -> true
        else -> false
    }

    /**
     * Reports whether the handshake has finished, not whether a connection attempt is in progress.
     */
    fun isConnected(): Boolean = isConnected

    companion object {
        private const val TAG = "WebSocketManager"
        /**
         * Delay in milliseconds between a close or failure and the next connect attempt.
         */
        private const val RECONNECT_DELAY = 5000L

        /**
         * Volatile together with the second null check inside synchronized makes sure concurrent
         * callers of getInstance share a single manager.
         */
        @Volatile
        private var instance: WebSocketManager? = null

        fun getInstance(): WebSocketManager =
            instance ?: synchronized(this) {
                instance ?: WebSocketManager().also { instance = it }
            }
    }
}
