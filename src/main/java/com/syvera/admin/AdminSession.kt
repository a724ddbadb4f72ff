package com.syvera.admin

import android.content.Context
import okhttp3.Request

/**
 * The admin's sign-in token, kept in the app's "admin_auth" SharedPreferences beside the flags that
 * ProfileActivity reads.
 */
object AdminSession {
    private const val KEY_TOKEN = "token"

    /** The API server; the JVM property syvera.api.base points it elsewhere. */
    val apiBase: String get() = System.getProperty("syvera.api.base", "https://api.backend.example")

    fun saveToken(context: Context, token: String) {
        // apply() writes to disk later, but getToken sees the new value at once.
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    fun getToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun clearToken(context: Context) {
        prefs(context).edit().remove(KEY_TOKEN).apply()
    }

    /** Adds "Authorization: Bearer <token>" when a token is kept. */
    fun applyAuth(builder: Request.Builder, context: Context): Request.Builder {
        getToken(context)?.let { builder.header("Authorization", "Bearer $it") }
        return builder
    }

    private fun prefs(context: Context) = context.getSharedPreferences("admin_auth", Context.MODE_PRIVATE)
}
