package com.syvera.admin

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

/** The main screen: the live preview, fed by the WebSocket that it connects, and the way to the profile. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Only on first creation. After recreation the fragment manager restores PreviewFragment,
        // and replacing it again would lose that state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, PreviewFragment())
                .commit()
        }

        // The token, which may be null, is set before connect so that it can be sent when the
        // socket opens.
        WebSocketManager.getInstance().setAuthToken(AdminSession.getToken(this))
        WebSocketManager.getInstance().connect()

        findViewById<MaterialButton>(R.id.btnProfile).setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
    }
}
