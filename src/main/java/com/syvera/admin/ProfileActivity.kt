/*
 * Lets a signed-in admin change their username, their password, or both, and sign out. saveChanges
 * checks the four fields and then makes at most two server calls in order. When a new password is
 * given, change-password runs first, and change-username is started from its success callback, so
 * the rename is sent with whichever password the server now holds. Both callbacks run on OkHttp's
 * background thread and pass UI work to the main thread with runOnUiThread. The "username" stored
 * in the "admin_auth" preferences fills the form and decides whether a rename is needed.
 */
package com.syvera.admin

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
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

class ProfileActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    /**
     * One client is shared by both requests and is kept for the life of the activity.
     */
    private val client = OkHttpClient()

    private lateinit var etUsername: EditText
    private lateinit var etCurrentPassword: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etRepeatPassword: EditText
    private lateinit var btnEyeCurrent: ImageButton
    private lateinit var btnEyeNew: ImageButton
    private lateinit var btnEyeRepeat: ImageButton
    private lateinit var btnSave: MaterialButton
    private lateinit var btnLogout: MaterialButton
    private lateinit var tvError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        prefs = getSharedPreferences("admin_auth", MODE_PRIVATE)

        etUsername = findViewById(R.id.etUsername)
        etCurrentPassword = findViewById(R.id.etCurrentPassword)
        etNewPassword = findViewById(R.id.etNewPassword)
        etRepeatPassword = findViewById(R.id.etRepeatPassword)
        btnEyeCurrent = findViewById(R.id.btnEyeCurrent)
        btnEyeNew = findViewById(R.id.btnEyeNew)
        btnEyeRepeat = findViewById(R.id.btnEyeRepeat)
        btnSave = findViewById(R.id.btnSave)
        btnLogout = findViewById(R.id.btnLogout)
        tvError = findViewById(R.id.tvError)

        // The username field starts with the stored name, so an unedited field later counts as "no
        // rename".
        etUsername.setText(prefs.getString("username", "") ?: "")

        setupEyeToggle(btnEyeCurrent, etCurrentPassword)
        setupEyeToggle(btnEyeNew, etNewPassword)
        setupEyeToggle(btnEyeRepeat, etRepeatPassword)

        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        btnSave.setOnClickListener { saveChanges() }
        btnLogout.setOnClickListener {
            // Clears both login flags, then tears down the session. openLoginScreen repeats the
            // token clearing and socket disconnect.
            prefs.edit().putBoolean("remembered", false).putBoolean("logged_in", false).apply()
            AdminSession.clearToken(this)
            WebSocketManager.getInstance().setAuthToken(null)
            WebSocketManager.getInstance().disconnect()
            openLoginScreen()
        }
    }

    /**
     * Links one eye button to one field. Each tap flips the field between hidden and visible input
     * and swaps the icon to match.
     */
    private fun setupEyeToggle(btn: ImageButton, et: EditText) {
        btn.setOnClickListener {
            // Masking with TYPE_MASK_VARIATION keeps only the variation bits. Only the exact
            // password variation counts as hidden; any other variation goes to the else branch and
            // becomes hidden.
            if (et.inputType and android.text.InputType.TYPE_MASK_VARIATION == android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                et.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                btn.setImageResource(R.drawable.ic_eye_on)
            } else {
                et.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                btn.setImageResource(R.drawable.ic_eye_off)
            }
            // Setting inputType can move the cursor, so this puts it back after the last
            // character.
            et.setSelection(et.text.length)
        }
    }

    /**
     * Checks the form, locks the Save button, and then takes one of two paths. With a new password
     * it goes through change-password and then checkUsernameChange; otherwise it goes straight to
     * checkUsernameChange using the current password.
     */
    private fun saveChanges() {
        val username = etUsername.text.toString().trim()
        val currentPwd = etCurrentPassword.text.toString().trim()
        val newPwd = etNewPassword.text.toString().trim()
        val repeatPwd = etRepeatPassword.text.toString().trim()

        // Validate
        if (currentPwd.isEmpty()) {
            showError("Current Password ထည့်ပါ")
            return
        }
        // The new-password rules apply only when either field is filled. For example, new "" with
        // repeat "abcd" fails the match, and "abc"/"abc" matches but fails the four-character
        // minimum, which is counted after trimming.
        if (newPwd.isNotEmpty() || repeatPwd.isNotEmpty()) {
            if (newPwd != repeatPwd) {
                showError("New Password နှင့် Repeat Password မတူညီပါ")
                return
            }
            if (newPwd.length < 4) {
                showError("Password အနည်းဆုံး ၄ လုံးထည့်ပါ")
                return
            }
        }

        tvError.visibility = View.GONE
        // Disabling Save stops a second submit while a request is running. Every branch except the
        // 401 branch turns it back on.
        btnSave.isEnabled = false
        btnSave.text = "Saving..."

        // Use change-password endpoint
        if (newPwd.isNotEmpty()) {
            val body = JSONObject().apply {
                // The stored username is sent, not the edited one, because no rename has happened
                // on the server yet.
                put("username", prefs.getString("username", ""))
                put("currentPassword", currentPwd)
                put("newPassword", newPwd)
            }

            val request = AdminSession.applyAuth(Request.Builder()
                .url("${AdminSession.apiBase}/api/auth/change-password")
                .post(body.toString().toRequestBody("application/json".toMediaType())),
                this
            ).build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        btnSave.isEnabled = true
                        btnSave.text = "Save Changes"
                        showError("ဆာဗာနှင့် ချိတ်ဆက်၍ မရပါ")
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    // The body is read here, before switching threads, because string() blocks on
                    // network I/O. A missing body becomes "{}", which parses with success false.
                    val resp = response.body?.string() ?: "{}"
                    runOnUiThread {
                        // The 401 branch leaves Save disabled because openLoginScreen finishes
                        // this activity.
                        if (response.code == 401) {
                            showError("Session expired. Please sign in again.")
                            openLoginScreen()
                            return@runOnUiThread
                        }
                        try {
                            val json = JSONObject(resp)
                            // If "success" is absent, the result is false, so a reply without that
                            // key counts as a failure.
                            if (json.optBoolean("success", false)) {
                                // No copy of the password is kept on the device
                                prefs.edit().remove("password").apply()
                                // Update username if changed
                                checkUsernameChange(username, newPwd)
                            } else {
                                btnSave.isEnabled = true
                                btnSave.text = "Save Changes"
                                // Shows the server's "error" text when the reply has one,
                                // otherwise a fixed message.
                                showError(json.optString("error", "Password ပြောင်း၍ မရပါ"))
                            }
                        } catch (e: Exception) {
                            // Reached when the body is not valid JSON.
                            btnSave.isEnabled = true
                            btnSave.text = "Save Changes"
                            showError("Error")
                        }
                    }
                }
            })
        } else {
            // Only username change
            checkUsernameChange(username, currentPwd)
        }
    }

    /**
     * Sends a rename only when it is needed. The password is the one the server currently accepts:
     * newPwd after a successful change, otherwise currentPwd. With an empty field, or field
     * "admin" and stored "admin", no request is made and the save finishes at once.
     */
    private fun checkUsernameChange(newUsername: String, password: String) {
        val currentUsername = prefs.getString("username", "") ?: ""
        if (newUsername.isEmpty() || newUsername == currentUsername) {
            onSaveSuccess()
            return
        }

        val body = JSONObject().apply {
            put("currentPassword", password)
            put("newUsername", newUsername)
        }

        val request = AdminSession.applyAuth(Request.Builder()
            .url("${AdminSession.apiBase}/api/auth/change-username")
            .post(body.toString().toRequestBody("application/json".toMediaType())),
            this
        ).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { btnSave.isEnabled = true; btnSave.text = "Save Changes"; showError("ဆာဗာနှင့် ချိတ်ဆက်၍ မရပါ") }
            }
            override fun onResponse(call: Call, response: Response) {
                val resp = response.body?.string() ?: "{}"
                runOnUiThread {
                    if (response.code == 401) {
                        showError("Session expired. Please sign in again.")
                        openLoginScreen()
                        return@runOnUiThread
                    }
                    try {
                        val json = JSONObject(resp)
                        if (json.optBoolean("success", false)) {
                            // The stored name changes only after the server confirms it, so later
                            // comparisons and change-password bodies use the new name.
                            prefs.edit().putString("username", newUsername).apply()
                            onSaveSuccess()
                        } else {
                            btnSave.isEnabled = true; btnSave.text = "Save Changes"
                            // Unlike the password path, this branch shows a fixed message and
                            // ignores any server "error" text.
                            showError("Username ပြောင်း၍ မရပါ")
                        }
                    } catch (e: Exception) { btnSave.isEnabled = true; btnSave.text = "Save Changes"; showError("Error") }
                }
            }
        })
    }

    /**
     * Last step of every successful save path. It restores the Save button, shows a toast and
     * clears the three password fields; the username field is left as entered.
     */
    private fun onSaveSuccess() {
        btnSave.isEnabled = true
        btnSave.text = "Save Changes"
        Toast.makeText(this, "အောင်မြင်စွာ သိမ်းဆည်းပြီးပါပြီ", Toast.LENGTH_SHORT).show()
        // Clear password fields
        etCurrentPassword.setText("")
        etNewPassword.setText("")
        etRepeatPassword.setText("")
        tvError.visibility = View.GONE
    }

    /**
     * Each error replaces the previous message and makes the label visible again.
     */
    private fun showError(msg: String) { tvError.text = msg; tvError.visibility = View.VISIBLE }

    /**
     * Drops the token and detaches the socket before switching screens. NEW_TASK together with
     * CLEAR_TASK removes the existing activities from the task, so Back cannot return to this
     * screen.
     */
    private fun openLoginScreen() {
        AdminSession.clearToken(this)
        WebSocketManager.getInstance().setAuthToken(null)
        WebSocketManager.getInstance().disconnect()
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
