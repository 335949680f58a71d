/*
 * Tests UpdateState against a local HttpServer that serves latest.json from the string latest and
 * any other path as the package bytes. The package is written in two halves with a latch between
 * them, so a download can be observed and interrupted halfway. publish sets what the next check
 * sees, and sixHoursLater rewinds the throttle. readable makes Robolectric's PackageManager accept
 * a downloaded file as this app, and await idles the main looper, where the state's coroutines
 * resume, until a condition holds.
 */
package com.branoza.updates

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class UpdateStateTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * 300,000 bytes whose values repeat every 256, so the body and its hash are fixed.
     */
    private val apk = ByteArray(300_000) { it.toByte() }
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    // The package is sent in two halves, the second once the test opens this gate.
    private val gate = CountDownLatch(1)
    private var latest = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/updates/fangxia/") { exchange ->
            val body = if (exchange.requestURI.path.endsWith("latest.json")) latest.toByteArray() else apk
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use {
                // Sends half the body first, 150,000 bytes for the package, flushed so the client
                // can report progress.
                it.write(body, 0, body.size / 2)
                it.flush()
                // An identity check: only the package waits at the gate, while the JSON is sent
                // whole.
                if (body === apk) gate.await()
                it.write(body, body.size / 2, body.size - body.size / 2)
            }
        }
        start()
    }
    /**
     * Built lazily, so the debuggable flag is set before AppUpdater is made with its plain-http
     * base on 127.0.0.1.
     */
    private val state by lazy {
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val base = "http://127.0.0.1:${server.address.port}/updates/fangxia"
        // Dispatchers.Main posts to the main looper, which only runs when the test idles it.
        UpdateState(context, CoroutineScope(Dispatchers.Main), AppUpdater(context, base))
    }

    @After
    fun stop() {
        // Opens the gate first, so a handler thread still waiting on it can finish before the
        // server stops.
        gate.countDown()
        server.stop(0)
    }

    private fun publish(
        versionCode: Long = 2,
        packageName: String = context.packageName,
        size: Int = apk.size,
        hash: String = sha256,
    ) {
        latest = JSONObject().put("available", true).put("packageName", packageName)
            .put("versionCode", versionCode).put("versionName", "$versionCode.0").put("notes", "更快")
            .put("size", size).put("sha256", hash).put("apkUrl", "/updates/fangxia/app.apk").toString()
    }

    private fun await(done: () -> Boolean) {
        // Up to 1000 rounds of idling followed by a 10 ms sleep, about ten seconds in all, while
        // the network work runs on other threads.
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun checkNow() {
        state.check()
        // check sets visible and checking before its job runs, so both hold right after the call.
        assertTrue(state.visible && state.checking)
        await { !state.checking }
    }

    /** Moves the last check, kept across restarts, back by the interval. */
    private fun sixHoursLater() {
        val preferences = context.getSharedPreferences("updates", 0)
        // For example, a lastChecked of T becomes T minus the interval, so the next check is due;
        // commit writes at once.
        preferences.edit().putLong("lastChecked", preferences.getLong("lastChecked", 0) - UpdatePolicy.CHECK_INTERVAL_MS).commit()
    }

    private fun updates() = File(context.cacheDir, "updates").listFiles().orEmpty().toList()

    private fun signed(by: String) = Shadow.newInstanceOf(SigningInfo::class.java)
        .also { shadowOf(it).setSignatures(arrayOf(Signature(by))) }

    /** Lets Robolectric's PackageManager read [path] as this app, version 2, signed [by]. */
    private fun readable(path: String, by: String = "0102") {
        val installed = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        // The installed app is always given the same signer, so passing a different by yields a
        // package from another signer.
        installed.signingInfo = signed("0102")
        shadowOf(context.packageManager).setPackageArchiveInfo(path, PackageInfo().apply {
            packageName = context.packageName
            longVersionCode = 2
            versionName = "2.0"
            applicationInfo = ApplicationInfo().apply { minSdkVersion = 26 }
            signingInfo = signed(by)
        })
    }

    /** Downloads the published package while the gate holds its second half; [during] runs then. */
    private fun download(during: () -> Unit = {}) {
        state.download()
        // Progress above zero means the first half arrived; staying below 100 means the gate still
        // holds the rest.
        await { state.progress > 0 }
        assertTrue(state.downloading && state.progress < 100)
        during()
        gate.countDown()
        await { !state.downloading }
    }

    @Test
    fun checkShowsANewerReleaseThatThisIsCurrentOrTheErrorAtMostEverySixHours() {
        publish()
        checkNow()
        assertEquals("2.0", state.release?.versionName)
        assertEquals("1.0", state.versionName)
        assertEquals(apk.size.toLong(), state.release?.size)
        state.dismiss()
        // Right after a check the throttle blocks this one, so the dialog stays closed.
        state.check()
        assertFalse(state.visible)
        sixHoursLater()
        // Version code 1 is not newer than the installed version, so no release is offered.
        publish(versionCode = 1)
        checkNow()
        assertNull(state.release)
        assertEquals("当前已是最新版本", state.message)
        assertFalse(state.error)
        sixHoursLater()
        publish(packageName = "com.branoza.coincall")
        checkNow()
        assertEquals("更新包不属于当前应用", state.message)
        assertTrue(state.error)
    }

    @Test
    fun downloadShowsProgressAndKeepsOnlyAVerifiedPackage() {
        publish()
        checkNow()
        // The file being written is the one validation will read, so its archive info is
        // registered while the second half is held back.
        download { readable(updates().single().path) }
        assertEquals(100, state.progress)
        assertEquals(listOf(state.ready), updates())
    }

    @Test
    fun dismissCancelsTheDownload() {
        publish()
        checkNow()
        download { state.dismiss() }
        // Dismissing mid-download shows no error and leaves no partial file in the cache folder.
        assertFalse(state.visible || state.error)
        assertNull(state.ready)
        assertEquals(emptyList<File>(), updates())
    }

    @Test
    fun downloadRefusesAWrongHashOrSize() {
        // The published hash does not match the served bytes.
        publish(hash = "0".repeat(64))
        checkNow()
        download()
        assertEquals("安装包校验未通过，请重新下载", state.message)
        assertNull(state.ready)
        sixHoursLater()
        publish(size = apk.size - 1)
        checkNow()
        // The gate is already open from the first download, so this one runs straight through
        // without the helper.
        state.download()
        await { !state.downloading }
        assertEquals("安装包大小不符，请重新检查更新", state.message)
        assertEquals(emptyList<File>(), updates())
    }

    @Test
    fun installHandsTheVerifiedPackageToTheSystemInstallerOrRefusesAnotherSigner() {
        publish()
        checkNow()
        download { readable(updates().single().path) }
        val file = state.ready!!
        // Registered again before install, which reads the same path.
        readable(file.path)
        state.install()
        assertTrue(state.installing)
        await { !state.installing }
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The installer receives a content URI under this app's provider rather than a file path.
        assertEquals("content://com.branoza.phonebreak.updates/updates/${file.name}", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)

        // The same file, now reported as signed by another key.
        readable(file.path, by = "0304")
        state.install()
        await { !state.installing }
        assertEquals("安装包签名与当前应用不同，已停止安装", state.message)
        // install cleared ready before validating, so the refused package is not offered again.
        assertNull(state.ready)
    }

    @Test
    fun policyRules() {
        val hour = 60 * 60 * 1000L
        assertTrue(UpdatePolicy.shouldCheck(now = 10 * hour, lastChecked = 0))
        assertFalse(UpdatePolicy.shouldCheck(now = 10 * hour, lastChecked = 5 * hour))
        assertTrue("clock behind the last check", UpdatePolicy.shouldCheck(now = 4 * hour, lastChecked = 5 * hour))
        val base = "https://updates.example/updates/fangxia"
        assertEquals("$base/a.apk", UpdatePolicy.validateUrl(base, "/updates/fangxia/a.apk", debug = false))
        // Each of these must be refused: a sibling folder, a path that climbs out with "..", and
        // plain http.
        for (outside in listOf("/updates/fangxia2/a.apk", "/updates/fangxia/../kaikou/a.apk", "http://updates.example/updates/fangxia/a.apk")) {
            assertTrue(outside, runCatching { UpdatePolicy.validateUrl(base, outside, debug = false) }.isFailure)
        }
    }
}
