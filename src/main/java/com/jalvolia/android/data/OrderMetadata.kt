package com.jalvolia.android.data

/**
 * The order's free-form metadata object; the app reads none of its keys.
 */
class OrderMetadata
