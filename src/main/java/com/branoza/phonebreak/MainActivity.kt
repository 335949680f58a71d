/*
 * Runs a phone-down focus challenge on one Compose screen. The user picks 1 to 120 minutes,
 * confirms the rules, and must then not touch the screen or leave the app until the countdown
 * ends. Every change to the plain Challenge object goes through update. update writes a finished
 * result to the records preferences, keeps the screen on only while settling or running, and bumps
 * changes so Screen recomposes. start launches a one-second ticker that feeds elapsedRealtime into
 * Challenge until the challenge leaves those two stages, while touches and onStop feed it touch
 * and fail.
 */
package com.branoza.phonebreak

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.branoza.phonebreak.ComposableSingletons_MainActivityKt as Labels
import com.branoza.updates.UpdateDialog
import com.branoza.updates.rememberUpdateState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt

// A placeholder: the donation page's address is not known yet.
internal const val DONATE_URL = "https://updates.example/donate"

class MainActivity : ComponentActivity() {
    private val challenge = Challenge()
    // Challenge is plain Kotlin: each of its changes bumps this counter so that the screen redraws.
    private var changes by mutableIntStateOf(0)
    /**
     * This is the slider value, default 25, and it is also read when a result is recorded. The
     * slider is only shown in READY, so this still holds the length the challenge began with.
     */
    private var minutes by mutableIntStateOf(25)
    /**
     * Only one ticker runs at a time, because start cancels the previous one; this matters when
     * retrying from FAILED.
     */
    private var ticker: Job? = null
    /**
     * Holds one string under the key "records", with entries joined by newlines and the newest
     * first.
     */
    private val records by lazy { getSharedPreferences("records", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { Surface { Screen() } } }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Every finger-down in the window reaches Challenge before any view sees it, including
        // taps on the app's own buttons; the event is still passed on so the buttons keep working.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) update { touch() }
        return super.dispatchTouchEvent(event)
    }

    override fun onStop() {
        super.onStop()
        // Called on every stop, whatever the stage, so Challenge decides whether it counts; the
        // tests expect a finished result to stay unchanged.
        update { fail("离开了应用") }
    }

    private fun start() {
        // elapsedRealtime is monotonic, so changing the wall clock cannot shorten or lengthen a
        // challenge.
        update { start(SystemClock.elapsedRealtime(), minutes) }
        ticker?.cancel()
        ticker = lifecycleScope.launch {
            // The stage is checked before each wait, so the loop ends on the first tick after
            // success, failure or reset.
            while (challenge.stage == Stage.SETTLING || challenge.stage == Stage.RUNNING) {
                delay(1_000)
                update { tick(SystemClock.elapsedRealtime()) }
            }
        }
    }

    private fun update(action: Challenge.() -> Unit) {
        // Comparing the stage before and after lets records and window flags react only to
        // transitions, so repeated ticks in RUNNING write nothing.
        val before = challenge.stage
        challenge.action()
        val stage = challenge.stage
        if (stage != before) {
            if (stage == Stage.SUCCESS || stage == Stage.FAILED) {
                val result = if (stage == Stage.SUCCESS) "成功" else "失败：${challenge.reason}"
                // For example, a 25-minute challenge ended by leaving the app gives "<date time> ·
                // 25 分钟 · 失败：离开了应用".
                val record = "${DateFormat.getDateTimeInstance().format(Date())} · $minutes 分钟 · $result"
                // Prepending to the stored list keeps the newest record first; apply writes
                // asynchronously.
                records.edit().putString("records", (listOf(record) + history()).joinToString("\n")).apply()
            }
            if (stage == Stage.SETTLING || stage == Stage.RUNNING) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        // Bumped on every call, even without a stage change, so each tick recomposes Screen and
        // the countdown text moves.
        changes++
    }

    /** Newest first. */
    private fun history(): List<String> = records.getString("records", null)?.split("\n").orEmpty()

    @Composable
    private fun Screen() {
        // Keyed on changes, this read subscribes Screen to every update call. The deadline and the
        // clock below are not Compose state, so they are only reread on such recompositions.
        val stage = remember(changes) { challenge.stage }
        // Rounds up to whole seconds: 9001 ms left gives (9001 + 999) / 1000 = 10, and a deadline
        // already passed clamps to 0.
        val left = (challenge.deadline - SystemClock.elapsedRealtime() + 999).coerceAtLeast(0) / 1000
        var rules by remember { mutableStateOf(false) }
        var recordsShown by remember { mutableStateOf(false) }
        // Keeps update checks from popping up during a challenge.
        val updates = rememberUpdateState(enabled = stage != Stage.SETTLING && stage != Stage.RUNNING)

        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (stage) {
                Stage.READY -> {
                    Text("$minutes 分钟")
                    Slider(minutes.toFloat(), { minutes = it.roundToInt() }, valueRange = 1f..120f)
                    // Starting goes through the rules dialog; only its confirm button calls start.
                    Button({ rules = true }, content = Labels.startChallengeButtonLabel)
                    TextButton({ recordsShown = true }) { Labels.recordsLabel() }
                    TextButton(
                        { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DONATE_URL))) },
                        content = Labels.donateButtonLabel,
                    )
                }
                Stage.SETTLING -> Text("请放下手机，$left 秒后开始计时")
                // For example, 75 seconds left shows 1:15.
                Stage.RUNNING -> Text("专注中，还剩 %d:%02d".format(left / 60, left % 60))
                Stage.SUCCESS -> Text("挑战成功！")
                Stage.FAILED -> {
                    Text("挑战失败：${challenge.reason}")
                    // Retrying skips the rules dialog and starts again with the same minutes.
                    Button(::start, content = Labels.retryButtonLabel)
                }
            }
            if (stage == Stage.SUCCESS || stage == Stage.FAILED) {
                // Reset goes through update so the keep-screen-on flag is cleared and the screen
                // redraws; moving back to READY writes no record.
                TextButton({ update { reset() } }, content = Labels.endButtonLabel)
            }
        }

        if (rules) {
            AlertDialog(
                onDismissRequest = { rules = false },
                title = Labels.rulesTitle,
                text = { Text("开始后有 10 秒准备时间，请把手机放下。计时开始后，触碰屏幕或离开应用都会让挑战失败。") },
                confirmButton = {
                    TextButton({ rules = false; start() }, content = Labels.startButtonLabel)
                },
                dismissButton = { TextButton({ rules = false }, content = Labels.laterButtonLabel) },
            )
        }
        if (recordsShown) {
            AlertDialog(
                onDismissRequest = { recordsShown = false },
                title = Labels.recordsLabel,
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        // Read from preferences each time the dialog composes, so a record written
                        // while the dialog was closed appears when it next opens.
                        history().ifEmpty { listOf("还没有记录") }.forEach { Text(it) }
                    }
                },
                confirmButton = { TextButton({ recordsShown = false }, content = Labels.closeButtonLabel) },
            )
        }
        UpdateDialog(updates)
    }
}
