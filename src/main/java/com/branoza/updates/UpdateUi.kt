/*
 * Ties an update check to the screen's lifecycle and shows its progress in a dialog.
 * rememberUpdateState keeps one UpdateState for the composition and calls check on each resume
 * while enabled. It calls dismiss when the effect is torn down. UpdateDialog reads that state on
 * every recomposition and picks the text, progress bars and buttons from whether it is checking,
 * downloading or installing, and whether it has a release or a ready result.
 */
package com.branoza.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

@Composable
fun rememberUpdateState(enabled: Boolean): UpdateState {
    // Uses the application context, so the remembered state does not hold on to the current
    // activity.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // No keys are passed, so the same UpdateState survives recomposition even if the context or
    // scope changes.
    val state = remember { UpdateState(context, scope) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on the owner and enabled, so a change in either removes the old observer, runs
    // dismiss, and registers a fresh observer.
    DisposableEffect(lifecycleOwner, enabled) {
        val observer = LifecycleEventObserver { _, event ->
            if (enabled && event == Lifecycle.Event.ON_RESUME) {
                state.check()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (enabled && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            state.check()
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Leaving composition or turning enabled off closes any open dialog.
            state.dismiss()
        }
    }

    return state
}

@Composable
fun UpdateDialog(state: UpdateState) {
    if (!state.visible) return

    // A local copy lets the compiler smart-cast release to non-null inside the lambdas below.
    val release = state.release
    AlertDialog(
        onDismissRequest = state::dismiss,
        title = {
            Text(if (release != null) "发现新版本 ${release.versionName}" else "检查更新")
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("当前版本 ${state.versionName}")
                if (release != null) {
                    Text(release.notes.ifBlank { "修复问题并改善使用体验。" })
                    // Size is divided by 1024 twice and shown with one decimal, so 5,242,880 shows
                    // as 5.0.
                    Text(String.format("安装包 %.1f MB · 下载会使用网络流量", release.size / 1024.0 / 1024.0))
                }
                // Shows an indeterminate bar while checking or installing, because those steps
                // report no percentage.
                if (state.checking || state.installing) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                if (state.downloading) {
                    // Progress runs from 0 to 100 and is scaled to 0..1, so 45 fills 0.45 of the
                    // bar.
                    LinearProgressIndicator(
                        progress = { state.progress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text("下载中 ${state.progress}%")
                }
                if (state.message.isNotBlank()) {
                    Text(
                        state.message,
                        color = if (state.error) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }
            }
        },
        confirmButton = {
            when {
                // While any step is running, no confirm button is shown. The ready branch is
                // tested before release, so install replaces download once a result is ready.
                state.checking || state.downloading || state.installing -> Unit
                state.ready != null -> {
                    TextButton(onClick = state::install) {
                        Text("开始安装")
                    }
                }
                release != null -> {
                    TextButton(onClick = state::download) {
                        Text(if (state.error) "重新下载" else "下载更新")
                    }
                }
                else -> {
                    TextButton(onClick = state::dismiss) {
                        Text("好的")
                    }
                }
            }
        },
        dismissButton = {
            if (release != null || state.checking || state.error) {
                TextButton(onClick = state::dismiss) {
                    Text(if (state.downloading) "取消下载" else "稍后再说")
                }
            }
        },
    )
}
