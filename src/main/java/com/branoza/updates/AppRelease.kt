/*
 * Holds one update's version, notes, size, SHA-256 hash and download URL.
 */
package com.branoza.updates

internal data class AppRelease(
    val versionCode: Long,
    val versionName: String,
    val notes: String,
    val size: Long,
    val sha256: String,
    val url: String,
)
