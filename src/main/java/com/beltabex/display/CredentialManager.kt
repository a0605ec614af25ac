/*
 * Stores the login pair, the device identity returned at login and the session token as separate
 * keys in one private preferences file. Each getter reads the file again, so a value saved through
 * one instance is visible to any other instance. Saves use apply, which writes to disk
 * asynchronously, and clearAll removes every key at once.
 */
package com.beltabex.display

import android.content.Context

/**
 * Keeps the screen's credentials, device info and session token across restarts.
 */
class CredentialManager(context: Context) {

    companion object {
        private const val PREFS_NAME = "beltabex_credentials"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSCODE = "passcode"
        private const val KEY_DEVICE_CODE = "device_code"
        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_SESSION_TOKEN = "session_token"
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val username: String? get() = prefs.getString(KEY_USERNAME, null)
    val passcode: String? get() = prefs.getString(KEY_PASSCODE, null)
    val deviceCode: String? get() = prefs.getString(KEY_DEVICE_CODE, null)
    val deviceName: String? get() = prefs.getString(KEY_DEVICE_NAME, null)
    val sessionToken: String? get() = prefs.getString(KEY_SESSION_TOKEN, null)

    /**
     * Only the username and passcode count here; a saved device code or session token alone still
     * reads as having no credentials.
     */
    fun hasCredentials(): Boolean = !username.isNullOrEmpty() && !passcode.isNullOrEmpty()

    fun saveCredentials(username: String, passcode: String) {
        prefs.edit().putString(KEY_USERNAME, username).putString(KEY_PASSCODE, passcode).apply()
    }

    fun saveDeviceInfo(deviceCode: String, deviceName: String) {
        prefs.edit().putString(KEY_DEVICE_CODE, deviceCode).putString(KEY_DEVICE_NAME, deviceName).apply()
    }

    fun saveSessionToken(sessionToken: String) {
        prefs.edit().putString(KEY_SESSION_TOKEN, sessionToken).apply()
    }

    /**
     * Clears everything in this preferences file, not just the credentials: the device info and
     * session token go too.
     */
    fun clearAll() {
        prefs.edit().clear().apply()
    }
}
