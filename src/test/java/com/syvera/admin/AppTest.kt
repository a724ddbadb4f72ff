package com.syvera.admin

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ResultsServer

/** Runs each test against a new stand-in results server, to which the app's two settings point. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ResultsServer

    @Before
    fun startServer() {
        server = ResultsServer("admin", "secret", JSONObject(File("stubs/state.json").readText()))
        server.start()
        // Set before any activity is built, since AdminSession reads it on each access.
        System.setProperty("syvera.api.base", server.apiBase)
        System.setProperty("syvera.feed.url", server.feedUrl)
    }

    @After
    fun stopServer() {
        // The manager is process-wide: each test starts with a new one.
        WebSocketManager.getInstance().disconnect()
        // The field is cleared by reflection so that the next getInstance() builds a new manager.
        // The disconnect before it keeps the old one from reconnecting later.
        WebSocketManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        server.stop()
    }

    /** Runs the main looper, where network answers arrive, until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        // A 5 s limit. Each round idles the main looper, checks, then sleeps 10 ms so that
        // OkHttp's threads can post their answers.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Checked after the condition, so a condition that holds on the last round still
            // passes.
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    fun text(view: TextView) = view.text.toString()

    /** Fills LoginActivity's form and taps btnLogin; returns the activity. */
    fun login(username: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText(username)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        // MaterialButton is a TextView, so it can be fetched as one.
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        return login
    }

    /** Signs in as the stand-in's admin and starts the MainActivity that sign-in opens. */
    fun signIn(): MainActivity {
        val login = login("admin", "secret")
        var next: Intent? = null
        // nextStartedActivity hands each intent out once, so it is polled until the sign-in answer
        // starts MainActivity.
        waitFor { next = shadowOf(login).nextStartedActivity; next != null }
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    /** A token that the stand-in issued, asked for as the app does. */
    fun issueToken(): String {
        val body = JSONObject().put("username", "admin").put("password", "secret").toString()
        val request = Request.Builder().url("${server.apiBase}/api/auth/login")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()).getString("token") }
    }
}
