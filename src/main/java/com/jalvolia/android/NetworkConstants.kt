package com.jalvolia.android

object NetworkConstants {
    /**
     * Read on every request from the "api.base.url" system property, so a launcher or a test can
     * point the app at a server on this machine; defaults to the API stand-in on localhost.
     */
    val BASE_URL: String
        get() = System.getProperty("api.base.url") ?: "http://127.0.0.1:8080"

    const val TENANT_VALUE = "temple"
}
