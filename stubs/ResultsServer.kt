/*
 * Stand-in for the results server, which can't be had here: the HTTP sign-in API and the WebSocket
 * feed, on OkHttp's MockWebServer, serving only what the app calls. It holds one admin account and
 * the display's state, both given at its start, and computes each answer from what it receives.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ResultsServer(var username: String, var password: String, val state: JSONObject) {
    private val server = MockWebServer()
    private val tokens = mutableSetOf<String>()
    private val clients = CopyOnWriteArrayList<WebSocket>()
    private val history = JSONArray()

    /** Every text message the feed received, in order. */
    val received = CopyOnWriteArrayList<String>()

    val apiBase: String get() = "http://127.0.0.1:${server.port}"
    val feedUrl: String get() = "ws://127.0.0.1:${server.port}"

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.getHeader("Upgrade") == "websocket") MockResponse().withWebSocketUpgrade(feed)
                else synchronized(this@ResultsServer) { api(request) }
        }
    }

    fun start(port: Int = 0) = server.start(InetAddress.getByName("127.0.0.1"), port)

    /** Closes each feed client as a server going away does, and waits for their answers. */
    fun closeFeed() {
        for (ws in clients) ws.close(1001, "Server stopping")
        val end = System.currentTimeMillis() + 2000
        while (clients.isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    fun stop() {
        closeFeed()
        server.shutdown()
    }

    private fun api(request: RecordedRequest): MockResponse {
        val body = JSONObject(request.body.readUtf8().ifEmpty { "{}" })
        val answer = when (request.path) {
            "/api/auth/login" ->
                if (body.optString("username") == username && body.optString("password") == password) {
                    val token = UUID.randomUUID().toString()
                    tokens += token
                    JSONObject().put("success", true).put("token", token)
                } else failure("Username or password is wrong")
            "/api/auth/change-password", "/api/auth/change-username" -> {
                val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
                if (token !in tokens) return MockResponse().setResponseCode(401).setBody(failure("Unauthorized").toString())
                when {
                    body.optString("currentPassword") != password -> failure("Current password is wrong")
                    request.path == "/api/auth/change-password" -> {
                        password = body.getString("newPassword")
                        JSONObject().put("success", true)
                    }
                    else -> {
                        username = body.getString("newUsername")
                        JSONObject().put("success", true)
                    }
                }
            }
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
    }

    private fun failure(error: String) = JSONObject().put("success", false).put("error", error)

    private fun message(type: String, data: Any) = JSONObject().put("type", type).put("data", data).toString()

    private val feed = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            clients += webSocket
            synchronized(this@ResultsServer) { webSocket.send(message("update", state)) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            received += text
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            synchronized(this@ResultsServer) {
                val type = msg.optString("type")
                when {
                    type == "auth" ->
                        webSocket.send(JSONObject().put("type", if (msg.optString("token") in tokens) "authOk" else "authError").toString())
                    type != "toggleLive" && type != "updateTimeSlot" -> return
                    msg.optString("authToken") !in tokens -> webSocket.send(JSONObject().put("type", "authError").toString())
                    type == "toggleLive" -> {
                        state.put("isLive", msg.getBoolean("isLive"))
                        broadcast(message("update", state))
                    }
                    else -> {
                        val time = msg.getString("time")
                        val result = msg.getString("result")
                        state.getJSONObject("timeSlots").put(time, JSONObject().put("result", result))
                        history.put(JSONObject().put("time", time).put("result", result))
                        broadcast(message("update", state))
                        broadcast(message("historyUpdate", history))
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            clients -= webSocket
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            clients -= webSocket
        }
    }

    private fun broadcast(text: String) {
        for (ws in clients) ws.send(text)
    }
}

/** Starts the stand-in on 127.0.0.1: username password [port, 8080] [state file, stubs/state.json]. */
fun main(args: Array<String>) {
    val port = args.getOrElse(2) { "8080" }.toInt()
    val state = JSONObject(File(args.getOrElse(3) { "stubs/state.json" }).readText())
    ResultsServer(args[0], args[1], state).start(port)
    println("Results server stand-in on http://127.0.0.1:$port")
    Thread.currentThread().join()
}
