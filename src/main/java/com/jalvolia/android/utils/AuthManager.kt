/*
 * Stores, reads and removes one sign-in token under a fixed key in app-private SharedPreferences,
 * opening the preferences afresh for each call.
 */
package com.jalvolia.android.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the sign-in token in private SharedPreferences; NetworkLayer reads it for every request.
 */
object AuthManager {

    private const val PREFS_NAME = "auth_prefs"
    private const val KEY_AUTH_TOKEN = "auth_token"

    private fun getSharedPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun saveAuthToken(context: Context, token: String) {
        // apply writes to disk in the background, and reads in this process see the new token at
        // once.
        getSharedPrefs(context).edit().putString(KEY_AUTH_TOKEN, token).apply()
    }

    fun getAuthToken(context: Context): String? {
        return getSharedPrefs(context).getString(KEY_AUTH_TOKEN, null)
    }

    fun isLoggedIn(context: Context): Boolean {
        // An empty stored token counts as signed out.
        return !getAuthToken(context).isNullOrEmpty()
    }

    fun clearAuth(context: Context) {
        getSharedPrefs(context).edit().remove(KEY_AUTH_TOKEN).apply()
    }
}
