/*
 * Request payload holding a version code; platform defaults to "android" when omitted.
 */
package com.jalvolia.android.models

data class VersionCheckRequest(
    val version_code: Int,
    val platform: String = "android"
)
