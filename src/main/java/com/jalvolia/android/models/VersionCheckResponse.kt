/*
 * Version-check reply carrying current, minimum and latest version numbers, with update_type kept
 * as nullable text.
 */
package com.jalvolia.android.models

data class VersionCheckResponse(
    val success: Boolean,
    val update_required: Boolean,
    val update_type: String?,
    val platform: String,
    val current_version: Int,
    val min_version: Int,
    val latest_version: Int,
    val message: String
)
