/*
 * Asks a backend whether the installed build needs an update, and limits how often a soft-update
 * prompt reappears. checkVersion posts the installed version code with platform "android" to the
 * version-check endpoint. A parsed success goes through handleVersionCheckResponse, while
 * transport errors and exceptions reach onError with a user-facing message. The prompt cooldown is
 * a single dismiss timestamp in private shared preferences: recordSoftUpdateDismiss writes it,
 * shouldShowSoftUpdate compares it with the current time against a one-hour window, and
 * clearSoftUpdateDismiss removes it.
 */
package com.jalvolia.android.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.jalvolia.android.NetworkLayer
import com.jalvolia.android.NetworkResult
import com.jalvolia.android.models.UpdateType
import com.jalvolia.android.models.VersionCheckRequest
import com.jalvolia.android.models.VersionCheckResponse

object VersionCheckManager {
    
    private const val TAG = "VersionCheckManager"
    private const val VERSION_CHECK_ENDPOINT = "/version-check"
    private const val PREFS_NAME = "version_check_prefs"
    private const val KEY_SOFT_UPDATE_DISMISS_TIME = "soft_update_dismiss_time"
    private const val SOFT_UPDATE_COOLDOWN_MILLIS = 60 * 60 * 1000L // 1 hour
    
    private fun getSharedPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    fun checkVersion(
        context: Context,
        onUpdateRequired: (UpdateType, String) -> Unit,
        onNoUpdateRequired: () -> Unit,
        onError: (String) -> Unit
    ) {
        val networkLayer = NetworkLayer(context)
        // The installed build's own version code, as the manifest gives it
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // getLongVersionCode keeps versionCodeMajor in the upper 32 bits, and toInt keeps only the
        // lower 32, so the request carries just the plain versionCode.
        val currentVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
        val request = VersionCheckRequest(
            version_code = currentVersionCode,
            platform = "android"
        )
        
        Log.d(TAG, "Checking version: $currentVersionCode")
        
        networkLayer.post(
            endpoint = VERSION_CHECK_ENDPOINT,
            body = request,
            responseType = VersionCheckResponse::class.java
        ) { result ->
            when (result) {
                is NetworkResult.Success -> {
                    // Only a successful network result reaches the response body; both failure
                    // branches below end in onError instead.
                    handleVersionCheckResponse(
                        result.data,
                        onUpdateRequired,
                        onNoUpdateRequired
                    )
                }
                is NetworkResult.Error -> {
                    val errorMsg = result.getUserFriendlyMessage()
                    Log.e(TAG, "Version check failed: $errorMsg")
                    onError(errorMsg)
                }
                is NetworkResult.Exception -> {
                    val errorMsg = result.getUserFriendlyMessage()
                    Log.e(TAG, "Version check exception: $errorMsg", result.e)
                    onError(errorMsg)
                }
            }
        }
    }
    
    private fun handleVersionCheckResponse(
        response: VersionCheckResponse,
        onUpdateRequired: (UpdateType, String) -> Unit,
        onNoUpdateRequired: () -> Unit
    ) {
        Log.d(TAG, "Version check response: update_required=${response.update_required}, " +
              "update_type=${response.update_type}, message=${response.message}")
        
        // A body with success=false counts as no update rather than an error, so onError fires
        // only for NetworkResult.Error and NetworkResult.Exception.
        if (!response.success) {
            Log.w(TAG, "Version check returned success=false")
            onNoUpdateRequired()
            return
        }
        
        if (response.update_required) {
            val updateType = UpdateType.fromString(response.update_type)
            // The raw update_type string is turned into an UpdateType by UpdateType.fromString,
            // and the server message is passed on unchanged for the caller to display.
            onUpdateRequired(updateType, response.message)
        } else {
            onNoUpdateRequired()
        }
    }
    
    /**
     * Check if soft update dialog should be shown based on cooldown period
     * @return true if dialog should be shown, false if still in cooldown
     */
    fun shouldShowSoftUpdate(context: Context): Boolean {
        val prefs = getSharedPrefs(context)
        // With no stored time the default 0L makes the difference equal to the epoch time, far
        // past the cooldown, so a never-dismissed prompt shows.
        val lastDismissTime = prefs.getLong(KEY_SOFT_UPDATE_DISMISS_TIME, 0L)
        val currentTime = System.currentTimeMillis()
        val timeSinceDismiss = currentTime - lastDismissTime
        
        // If the prompt was dismissed at 1,000,000 and it is now 2,800,000, the gap of 1,800,000
        // ms is under 3,600,000, so this returns false; a clock set back before the stored time
        // gives a negative gap and also returns false.
        val shouldShow = timeSinceDismiss >= SOFT_UPDATE_COOLDOWN_MILLIS
        Log.d(TAG, "shouldShowSoftUpdate: lastDismissTime=$lastDismissTime, " +
              "timeSinceDismiss=${timeSinceDismiss}ms, shouldShow=$shouldShow")
        
        return shouldShow
    }
    
    /**
     * Record the time when soft update dialog was dismissed
     */
    fun recordSoftUpdateDismiss(context: Context) {
        val prefs = getSharedPrefs(context)
        val currentTime = System.currentTimeMillis()
        // apply updates the in-memory preferences at once and writes to disk later, so an
        // immediate shouldShowSoftUpdate call already sees the new time.
        prefs.edit().putLong(KEY_SOFT_UPDATE_DISMISS_TIME, currentTime).apply()
        Log.d(TAG, "Recorded soft update dismiss time: $currentTime")
    }
    
    /**
     * Clear the soft update dismiss time
     */
    fun clearSoftUpdateDismiss(context: Context) {
        val prefs = getSharedPrefs(context)
        // Without the key, shouldShowSoftUpdate falls back to 0L and returns true on its next
        // call.
        prefs.edit().remove(KEY_SOFT_UPDATE_DISMISS_TIME).apply()
        Log.d(TAG, "Cleared soft update dismiss time")
    }
}
