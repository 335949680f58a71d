/*
 * Checks for, downloads and prepares installation of newer builds of the running app. check()
 * fetches latest.json under the base, bounds-checks it and returns an AppRelease or null.
 * download() streams that release's APK to a temp file, runs validate() on it and renames it into
 * the cache, and installIntent() then passes the file to the system installer. Every URL is
 * checked by UpdatePolicy.validateUrl against the same base, and redirects are refused.
 */
package com.branoza.updates

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

// Maps each known app package to its update channel on the update server.
internal fun updateBase(packageName: String): String {
    // Unlisted packages throw IllegalStateException, so constructing AppUpdater with the default
    // base fails in any other app.
    val slug = when (packageName) {
        "com.branoza.phonebreak" -> "fangxia"
        "com.branoza.coincall" -> "bilian"
        "com.branoza.speakforme" -> "kaikou"
        else -> error("未配置此应用的更新地址")
    }
    return "https://updates.example/updates/$slug"
}

internal class AppUpdater(
    private val context: Context,
    private val base: String = updateBase(context.packageName),
) {
    private val debug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    val configured: Boolean get() = base.isNotBlank()

    private fun connection(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 15_000
            // With redirects off, a 3xx reply arrives as a non-200 code and fails, so no data
            // comes from a URL that validateUrl did not approve.
            instanceFollowRedirects = false
        }

    /**
     * Returns null when the server reports no update; throws on non-200 replies, oversized or
     * malformed JSON, a foreign package, out-of-range fields or a rejected APK URL.
     */
    suspend fun check(): AppRelease? = withContext(Dispatchers.IO) {
        if (!configured) error("更新服务尚未配置")
        val url = UpdatePolicy.validateUrl(base, "$base/latest.json", debug)
        val connection = connection(url)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error("暂时无法检查更新，请稍后重试")
            }
            val body = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    // Lets cancellation stop the loop between chunks instead of waiting for a
                    // timeout.
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before writing, so the body never exceeds 32 KiB: with 30,000 bytes
                    // stored, a 4,096-byte read (34,096) aborts.
                    if (body.size() + read > 32 * 1024) error("更新信息不完整，请稍后重试")
                    body.write(buffer, 0, read)
                }
            }
            val json = JSONObject(body.toString(Charsets.UTF_8.name()))
            if (!json.getBoolean("available")) return@withContext null
            if (json.getString("packageName") != context.packageName) {
                error("更新包不属于当前应用")
            }
            val versionCode = json.getLong("versionCode")
            val versionName = json.getString("versionName")
            val notes = json.getString("notes")
            val size = json.getLong("size")
            // Lowercased so uppercase hex passes the pattern and later equals the lowercase digest
            // that validate() computes.
            val hash = json.getString("sha256").lowercase()
            // The versionCode ceiling keeps it within Int, the type read from archives before
            // Android P in validate().
            if (
                versionCode !in 1..Int.MAX_VALUE ||
                versionName.isBlank() ||
                versionName.length > 40 ||
                notes.length > 8_000 ||
                size !in 1..UpdatePolicy.MAX_SIZE ||
                !hash.matches(Regex("[0-9a-f]{64}"))
            ) error("更新信息不完整，请稍后重试")
            // apkUrl may be relative; it is resolved against base and must stay beneath it.
            AppRelease(
                versionCode,
                versionName,
                notes,
                size,
                hash,
                UpdatePolicy.validateUrl(base, json.getString("apkUrl"), debug),
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Enforces the declared size while streaming and validates before renaming to an .apk named by
     * versionCode and the first 12 hash characters. progress gets whole percentages, only when
     * they change.
     */
    suspend fun download(release: AppRelease, progress: suspend (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, "updates").apply { mkdirs() }
        val target = File(directory, "update-${release.versionCode}-${release.sha256.take(12)}.apk")
        // The .part extension keeps this file out of the .apk cleanup below; the finally block
        // deletes it on failure, and after a successful rename that delete finds nothing.
        val part = File.createTempFile("update-", ".part", directory)
        val connection = connection(UpdatePolicy.validateUrl(base, release.url, debug))
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) error("下载失败，请重试")
            // -1 means the server sent no length, so only the loop below enforces the size.
            if (connection.contentLengthLong != -1L && connection.contentLengthLong != release.size) {
                error("安装包大小不符，请重新检查更新")
            }
            var total = 0L
            var lastPercent = -1
            connection.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Tested before writing, so the temp file never grows past the declared
                        // size; a longer body aborts rather than being truncated.
                        if (total > release.size || total > UpdatePolicy.MAX_SIZE) {
                            error("安装包大小不符")
                        }
                        output.write(buffer, 0, read)
                        // Percentage of the declared size: 500,000 of 2,000,000 bytes gives 25, so
                        // progress sees at most 101 values, 0 to 100.
                        val percent = ((total * 100) / release.size).toInt()
                        if (percent != lastPercent) {
                            lastPercent = percent
                            progress(percent)
                        }
                    }
                }
            }
            validate(part, release)
            coroutineContext.ensureActive()
            target.delete()
            if (!part.renameTo(target)) error("无法保存安装包，请检查存储空间")
            // Remove older downloaded packages
            directory.listFiles()?.forEach { if (it != target && it.extension == "apk") it.delete() }
            target
        } finally {
            connection.disconnect()
            part.delete()
        }
    }

    /**
     * Rejects the file unless its length and SHA-256 match, the archive parses, its package and
     * version fields match and exceed the installed code, the device meets its minSdk and its
     * signer set equals the installed app's. Length is checked first, so a wrong-size file is
     * never hashed.
     */
    suspend fun validate(file: File, release: AppRelease) = withContext(Dispatchers.IO) {
        if (!file.isFile || file.length() != release.size) error("安装包不完整，请重新下载")
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use {
            val buffer = ByteArray(65_536)
            while (true) {
                coroutineContext.ensureActive()
                val read = it.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        if (digest.digest().joinToString("") { "%02x".format(it) } != release.sha256) {
            error("安装包校验未通过，请重新下载")
        }
        // The same flag serves both package lookups, so the signer lists below are comparable.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val archive = context.packageManager.getPackageArchiveInfo(file.path, flags)
            ?: error("无法读取安装包")
        val current = context.packageManager.getPackageInfo(context.packageName, flags)
        val archiveCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
        val currentCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) current.longVersionCode else @Suppress("DEPRECATION") current.versionCode.toLong()
        // Requiring a code above the installed one rejects reinstalls and downgrades even when the
        // metadata matches.
        if (archive.packageName != context.packageName || archiveCode != release.versionCode ||
            archive.versionName != release.versionName || archiveCode <= currentCode
        ) error("安装包版本不匹配，请重新检查更新")
        // A missing applicationInfo counts as Int.MAX_VALUE and so fails.
        if ((archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) > Build.VERSION.SDK_INT) {
            error("此版本需要更高版本的 Android")
        }
        val currentSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            current.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") current.signatures
        }
        val archiveSigners = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archive.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") archive.signatures
        }
        // The package must be signed by exactly the same set of signers as the installed app
        if (currentSigners.isNullOrEmpty() || archiveSigners.isNullOrEmpty() ||
            currentSigners.map { it.toCharsString() }.toSet() !=
            archiveSigners.map { it.toCharsString() }.toSet()
        ) error("安装包签名与当前应用不同，已停止安装")
    }

    /**
     * getUriForFile throws unless a FileProvider with authority packageName plus ".updates" is
     * configured for the file's directory. The read grant lets the installer open the content URI.
     */
    fun installIntent(file: File): Intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(
            FileProvider.getUriForFile(context, "${context.packageName}.updates", file),
            "application/vnd.android.package-archive",
        )
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
