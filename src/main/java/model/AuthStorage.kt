/*
 * Persists the auth token and username in EncryptedSharedPreferences, with keys encrypted by
 * AES256_SIV and values by AES256_GCM under a MasterKey. One editor created in init is reused by
 * both setters. Passing null to a setter removes that key, since SharedPreferences treats
 * putString with null as a removal.
 */
package model

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class AuthStorage(context: Context) {
    private val preferences: EncryptedSharedPreferences
    private val editor: SharedPreferences.Editor

    init {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        preferences = EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        ) as EncryptedSharedPreferences
        // The shared editor's apply updates memory at once and disk in the background, so the
        // getters see a new value as soon as a setter returns.
        editor = preferences.edit()
    }

    val authToken: String?
        get() = preferences.getString(AUTH_TOKEN, null)

    fun setAuthToken(authToken: String?) {
        editor.putString(AUTH_TOKEN, authToken)
        editor.apply()
    }

    fun getAuthUsername(): String? {
        return preferences.getString(AUTH_USERNAME, null)
    }

    fun setAuthUsername(authUsername: String?) {
        editor.putString(AUTH_USERNAME, authUsername)
        editor.apply()
    }

    /**
     * The token is masked as *** whenever present, while the username is printed as stored.
     */
    override fun toString(): String {
        return "Auth{" +
                ", authToken='" + (if (authToken == null) null else "***") + '\'' +
                ", authUsername='" + getAuthUsername() + '\'' +
                '}'
    }

    companion object {
        private const val PREFS_NAME = "br.com.brarovio.lib.auth"
        /**
         * This yields "br.com.brarovio.lib.auth.AUTH_TOKEN"; renaming PREFS_NAME orphans previously
         * stored values.
         */
        private const val AUTH_TOKEN = PREFS_NAME + ".AUTH_TOKEN"
        private const val AUTH_USERNAME = PREFS_NAME + ".AUTH_USERNAME"
    }
}
