/*
 * Holds the Compose state behind UpdateDialog and drives AppUpdater through check, download and
 * install, in that order: download needs release and install needs ready. Each action sets its
 * busy flag and hands its work to start. start runs the work in scope, turns any thrown exception
 * into message and error, and clears all three busy flags when it ends. check is throttled by
 * UpdatePolicy against a lastChecked time kept in preferences.
 */
package com.branoza.updates

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

/**
 * What UpdateDialog shows: one check, download or install at a time, run in [scope].
 */
class UpdateState internal constructor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val updater: AppUpdater = AppUpdater(context),
) {
    private val preferences = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
    /**
     * Read once; its version code is what a found release must beat.
     */
    private val installed = context.packageManager.getPackageInfo(context.packageName, 0)
    private var job: Job? = null

    val versionName: String = installed.versionName.orEmpty()
    var visible by mutableStateOf(false)
        private set
    internal var release by mutableStateOf<AppRelease?>(null)
        private set
    var checking by mutableStateOf(false)
        private set
    var downloading by mutableStateOf(false)
        private set
    var installing by mutableStateOf(false)
        private set
    var progress by mutableIntStateOf(0)
        private set
    var message by mutableStateOf("")
        private set
    var error by mutableStateOf(false)
        private set
    var ready by mutableStateOf<File?>(null)
        private set

    fun check() {
        val now = System.currentTimeMillis()
        // A null job counts as finished here, so the first check can run.
        if (!updater.configured || job?.isCompleted == false ||
            !UpdatePolicy.shouldCheck(now, preferences.getLong("lastChecked", 0L))
        ) return
        // Saved before the request, so a failed or cancelled check still waits out the interval.
        preferences.edit().putLong("lastChecked", now).apply()
        release = null
        ready = null
        visible = true
        checking = true
        start {
            val found = updater.check()
            if (found != null && UpdatePolicy.isNewer(found.versionCode, PackageInfoCompat.getLongVersionCode(installed))) {
                release = found
            } else {
                message = "当前已是最新版本"
            }
        }
    }

    fun download() {
        val target = release ?: return
        progress = 0
        downloading = true
        // ready is set only if download returns; an exception leaves it null.
        start { ready = updater.download(target) { progress = it } }
    }

    fun install() {
        val file = ready ?: return
        val target = release ?: return
        // A refused package is not offered again; a new download replaces it.
        ready = null
        installing = true
        start {
            updater.validate(file, target)
            // ready is restored only after validate returns, so a throw leaves it null.
            ready = file
            context.startActivity(updater.installIntent(file))
        }
    }

    /** Closes the dialog and cancels a running check or download. */
    fun dismiss() {
        // start rethrows the cancellation, so it sets no error, while its finally block still
        // clears the busy flags.
        job?.cancel()
        visible = false
    }

    private fun start(work: suspend () -> Unit) {
        message = ""
        error = false
        job = scope.launch {
            try {
                work()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = e.message ?: e.toString()
                error = true
            } finally {
                checking = false
                downloading = false
                installing = false
            }
        }
    }
}
