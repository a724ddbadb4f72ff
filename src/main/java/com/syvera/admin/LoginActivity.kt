/*
 * Signs the admin in and keeps the session. When the "admin_auth" preferences hold logged_in and
 * AdminSession has a token, it skips straight to MainActivity. Otherwise it shows the form and
 * posts the trimmed username and password as JSON to the login endpoint. On a success answer with
 * a non-empty token, it stores the token through AdminSession and the username and logged_in flag
 * in the same preferences file, then opens MainActivity. OkHttp delivers answers on a worker
 * thread, so every view change is moved to the UI thread.
 */
package com.syvera.admin

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/** The launcher: signs the admin in and keeps the token that the server returns. */
class LoginActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private val client = OkHttpClient()

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: MaterialButton
    private lateinit var tvError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("admin_auth", MODE_PRIVATE)

        // Both checks are needed: a logged_in flag left behind after the token was cleared still
        // shows the form. This path returns before the views are bound, so login() and showError()
        // must never run on it.
        if (prefs.getBoolean("logged_in", false) && AdminSession.getToken(this) != null) {
            openMainScreen()
            return
        }

        setContentView(R.layout.activity_login)
        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        tvError = findViewById(R.id.tvError)

        btnLogin.setOnClickListener { login() }
    }

    private fun login() {
        val username = etUsername.text.toString().trim()
        // The password is trimmed like the username, so leading and trailing spaces are never
        // sent.
        val password = etPassword.text.toString().trim()
        if (username.isEmpty() || password.isEmpty()) {
            showError("Username နှင့် Password ထည့်ပါ")
            return
        }

        tvError.visibility = View.GONE
        // The button stays disabled while the request is in flight, so a second tap cannot send a
        // second login; both callbacks enable it again.
        btnLogin.isEnabled = false

        val body = JSONObject().apply {
            put("username", username)
            put("password", password)
        }
        val request = Request.Builder()
            .url("${AdminSession.apiBase}/api/auth/login")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { btnLogin.isEnabled = true; showError("ဆာဗာနှင့် ချိတ်ဆက်၍ မရပါ") }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read here on OkHttp's thread, before moving to the UI thread. A
                // missing body becomes "{}", which fails the success check and shows the default
                // error text.
                val resp = response.body?.string() ?: "{}"
                runOnUiThread {
                    btnLogin.isEnabled = true
                    try {
                        val json = JSONObject(resp)
                        val token = json.optString("token")
                        // The HTTP status is not checked; only the JSON decides. optString gives
                        // "" for a missing token, so success without a token is still a failure.
                        if (json.optBoolean("success", false) && token.isNotEmpty()) {
                            AdminSession.saveToken(this@LoginActivity, token)
                            prefs.edit().putString("username", username).putBoolean("logged_in", true).apply()
                            openMainScreen()
                        } else {
                            showError(json.optString("error", "Login မအောင်မြင်ပါ"))
                        }
                    } catch (e: Exception) {
                        // A body that is not JSON, such as an HTML error page, makes the
                        // JSONObject constructor throw and lands here.
                        showError("Error")
                    }
                }
            }
        })
    }

    private fun openMainScreen() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing keeps the login form off the back stack, so Back from the main screen does not
        // return to it.
        finish()
    }

    private fun showError(msg: String) { tvError.text = msg; tvError.visibility = View.VISIBLE }
}
