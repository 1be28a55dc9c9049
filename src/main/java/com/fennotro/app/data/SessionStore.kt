/*
 * Stores the login token and the signed-in user, as JSON, in an encrypted preferences file. If
 * building that file throws, it falls back to plain private preferences under another name.
 * isLoggedIn checks only the token, and clear removes both entries.
 */
package com.fennotro.app.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.google.gson.Gson
import com.fennotro.app.data.model.User

class SessionStore(context: Context) {
    /**
     * The master key uses AES256-GCM; preference keys are encrypted with AES256-SIV and values
     * with AES256-GCM.
     */
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "fennotro_session",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (_: Exception) {
        // Fallback: SharedPreferences comum se o armazenamento criptografado falhar
        context.getSharedPreferences("fennotro_session_fallback", Context.MODE_PRIVATE)
    }
    private val gson = Gson()

    val token: String? get() = prefs.getString("token", null)

    fun saveToken(token: String) = prefs.edit().putString("token", token).apply()

    fun clearToken() = prefs.edit().remove("token").apply()

    fun saveUser(user: User) = prefs.edit().putString("user", gson.toJson(user)).apply()

    val user: User? get() {
        return try {
            // A missing entry or JSON that cannot be parsed both give null.
            val json = prefs.getString("user", null) ?: return null
            gson.fromJson(json, User::class.java)
        } catch (_: Exception) { null }
    }

    fun clearUser() = prefs.edit().remove("user").apply()

    fun clear() { clearToken(); clearUser() }

    /**
     * A stored user without a token still counts as logged out.
     */
    val isLoggedIn: Boolean get() = token != null
}
