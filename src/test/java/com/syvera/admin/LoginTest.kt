package com.syvera.admin

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    @Test
    fun launcherSignsInAndOpensMainScreenAndProfile() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)

        val main = signIn()
        val token = AdminSession.getToken(main)
        assertNotNull(token)
        assertEquals("admin", main.getSharedPreferences("admin_auth", Context.MODE_PRIVATE).getString("username", null))
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is PreviewFragment)
        waitFor { server.received.contains("""{"type":"auth","token":"$token"}""") }

        main.findViewById<View>(R.id.btnProfile).performClick()
        val profileIntent = shadowOf(main).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profileIntent.component!!.className)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, profileIntent).setup().get()
        // The profile's username field is expected to show the name LoginActivity stored at
        // sign-in.
        assertEquals("admin", text(profile.findViewById<EditText>(R.id.etUsername)))

        // Kept signed in: the launcher goes straight on to the main screen.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun emptyFieldRefusalAndNoServerShowErrors() {
        // An empty password fails the local check before any request, so the error is set at once
        // and no waitFor is needed.
        val empty = login("admin", "")
        assertEquals("Username နှင့် Password ထည့်ပါ", text(empty.findViewById<TextView>(R.id.tvError)))

        val refused = login("admin", "wrong")
        val error = refused.findViewById<TextView>(R.id.tvError)
        waitFor { error.visibility == View.VISIBLE }
        assertEquals("Username or password is wrong", text(error))
        assertNull(shadowOf(refused).nextStartedActivity)
        assertNull(AdminSession.getToken(refused))

        server.stop()
        val offline = login("admin", "secret")
        val offlineError = offline.findViewById<TextView>(R.id.tvError)
        waitFor { offlineError.visibility == View.VISIBLE }
        assertEquals("ဆာဗာနှင့် ချိတ်ဆက်၍ မရပါ", text(offlineError))
        assertFalse(offline.isFinishing)
    }
}
