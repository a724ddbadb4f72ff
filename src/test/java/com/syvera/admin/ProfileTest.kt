package com.syvera.admin

import android.content.Context
import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ProfileTest : AppTest() {
    private lateinit var profile: ProfileActivity

    /** Signs in and opens the profile from the main screen's btnProfile. */
    private fun openProfile(main: MainActivity = signIn()): ProfileActivity {
        main.findViewById<View>(R.id.btnProfile).performClick()
        // nextStartedActivity takes the intent off Robolectric's queue, so each openProfile needs
        // its own tap on btnProfile.
        profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        return profile
    }

    private fun field(id: Int): EditText = profile.findViewById(id)
    private fun error() = profile.findViewById<TextView>(R.id.tvError)

    /**
     * repeat defaults to new, so save(current, new) passes matching fields; save(current) leaves
     * both new fields empty.
     */
    private fun save(current: String, new: String = "", repeat: String = new) {
        field(R.id.etCurrentPassword).setText(current)
        field(R.id.etNewPassword).setText(new)
        field(R.id.etRepeatPassword).setText(repeat)
        profile.findViewById<View>(R.id.btnSave).performClick()
    }

    private fun waitForError(): String {
        waitFor { error().visibility == View.VISIBLE }
        // Hiding the error after reading it makes the next waitForError wait for a newly shown
        // message, not return the old one at once.
        return text(error()).also { error().visibility = View.GONE }
    }

    @Test
    fun changePasswordAndItsChecks() {
        openProfile()
        save("")
        assertEquals("Current Password ထည့်ပါ", waitForError())
        save("secret", "abcd", "abce")
        assertEquals("New Password နှင့် Repeat Password မတူညီပါ", waitForError())
        save("secret", "abc")
        assertEquals("Password အနည်းဆုံး ၄ လုံးထည့်ပါ", waitForError())
        assertEquals("secret", server.password)

        save("wrong", "abcd")
        assertEquals("Current password is wrong", waitForError())

        save("secret", "abcd")
        waitFor { ShadowToast.getTextOfLatestToast() == "အောင်မြင်စွာ သိမ်းဆည်းပြီးပါပြီ" }
        assertEquals("abcd", server.password)
        // The new password must not be kept in the local preferences.
        assertFalse(profile.getSharedPreferences("admin_auth", Context.MODE_PRIVATE).contains("password"))
        for (id in listOf(R.id.etCurrentPassword, R.id.etNewPassword, R.id.etRepeatPassword)) assertEquals("", text(field(id)))

        server.stop()
        save("abcd", "efgh")
        assertEquals("ဆာဗာနှင့် ချိတ်ဆက်၍ မရပါ", waitForError())
    }

    @Test
    fun unknownTokenGetsSentBackToSignIn() {
        val main = signIn()
        AdminSession.saveToken(main, "never-issued")
        openProfile(main)
        save("secret", "abcd")
        var started: Intent? = null
        waitFor { started = shadowOf(profile).nextStartedActivity; started != null }
        assertEquals(LoginActivity::class.java.name, started!!.component!!.className)
        assertTrue(profile.isFinishing)
        assertNull(AdminSession.getToken(profile))
        assertEquals("secret", server.password)
    }

    @Test
    fun changeUsernameIsStoredAndShownAgain() {
        openProfile()
        field(R.id.etUsername).setText("boss")
        // Only the current password is given, with both new fields empty, so this save changes the
        // username alone.
        save("secret")
        waitFor { ShadowToast.getTextOfLatestToast() == "အောင်မြင်စွာ သိမ်းဆည်းပြီးပါပြီ" }
        assertEquals("boss", server.username)
        // A fresh ProfileActivity, started without an intent, must read the new name back.
        val again = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        assertEquals("boss", text(again.findViewById<EditText>(R.id.etUsername)))
    }

    @Test
    fun eyeButtonsShowThenHideTheirPassword() {
        openProfile()
        val pairs = mapOf(R.id.btnEyeCurrent to R.id.etCurrentPassword, R.id.btnEyeNew to R.id.etNewPassword, R.id.btnEyeRepeat to R.id.etRepeatPassword)
        for ((eye, id) in pairs) {
            val button = profile.findViewById<View>(eye)
            button.performClick()
            // Each eye button toggles only its own field, between the visible-password and
            // password variations.
            assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field(id).inputType)
            button.performClick()
            assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, field(id).inputType)
        }
    }

    @Test
    fun backClosesAndLogoutReturnsToSignIn() {
        val main = signIn()
        openProfile(main).findViewById<View>(R.id.backButton).performClick()
        assertTrue(profile.isFinishing)

        openProfile(main)
        // Waiting for the connection first proves that logout closes the socket, rather than that
        // it never opened.
        waitFor { WebSocketManager.getInstance().isConnected() }
        profile.findViewById<View>(R.id.btnLogout).performClick()
        val prefs = profile.getSharedPreferences("admin_auth", Context.MODE_PRIVATE)
        assertNull(AdminSession.getToken(profile))
        // The defaults are true, so this passes only if both keys are present and false.
        assertFalse(prefs.getBoolean("logged_in", true) || prefs.getBoolean("remembered", true))
        assertFalse(WebSocketManager.getInstance().isConnected())
        val intent = shadowOf(profile).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        // With logged_in false and no token, LoginActivity shows the form instead of moving on.
        assertFalse(login.isFinishing)
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
