package com.branoza.updates

import java.net.URI

internal object UpdatePolicy {
    /**
     * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    const val CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000

    fun shouldCheck(now: Long, lastChecked: Long): Boolean {
        // A non-positive lastChecked, or a clock now behind it, forces a check instead of waiting.
        return lastChecked <= 0L || now < lastChecked || now - lastChecked >= CHECK_INTERVAL_MS
    }

    fun isNewer(remote: Long, installed: Long): Boolean = remote > installed

    // Resolves value against base and only accepts targets on the same origin, under the base path,
    // over HTTPS (plain HTTP only to 127.0.0.1 in debug builds) and without path tricks.
    fun validateUrl(base: String, value: String, debug: Boolean): String {
        val origin = URI(base)
        val target = origin.resolve(value)
        require(
            target.userInfo == null &&
                target.fragment == null &&
                target.host == origin.host &&
                target.port == origin.port &&
                target.scheme == origin.scheme,
        ) { "更新地址不正确" }
        require(
            target.scheme == "https" ||
                (debug && target.scheme == "http" && target.host == "127.0.0.1"),
        ) { "更新服务需要安全连接" }
        // Prefix ends in a slash, so base /updates/kaikou rejects /updates/kaikou2; unnormalized
        // or percent-encoded paths also fail.
        require(
            target.normalize().path.startsWith(origin.path.trimEnd('/') + "/") &&
                target.rawPath == target.normalize().rawPath &&
                target.rawPath == target.path,
        ) { "更新地址不正确" }
        return target.toString()
    }

    const val MAX_SIZE = 600L * 1024 * 1024
}
