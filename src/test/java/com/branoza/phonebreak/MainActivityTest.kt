/*
 * Drives MainActivity under Robolectric through its Compose semantics. Every Compose root, dialogs
 * included, is collected as it is created, texts are read from the merged nodes of attached roots,
 * and clicks call each node's OnClick action. Time moves only when the main looper is idled, which
 * runs the ticker's delays and advances elapsedRealtime, so a one-minute challenge takes about 72
 * idled seconds. challengeRules checks Challenge on its own with explicit times.
 */
package com.branoza.phonebreak

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Registered when the test class is built, before any launch, so both the activity's root and
     * each AlertDialog's own window are caught.
     */
    private val roots = mutableListOf<ViewRootForTest>().also { roots -> ViewRootForTest.onViewCreatedCallback = { roots += it } }

    // The extra 100 ms lets Compose draw a frame. Under Robolectric each redraw that a tick asks for
    // also moves the clock on by a frame, so a minute of ticks takes a little longer.
    private fun idle(seconds: Long = 0) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds).plusMillis(100))

    /**
     * Closed dialogs stay in roots but are detached, so this filter drops their texts.
     */
    private fun nodes() = roots.filter { it.view.isAttachedToWindow }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
        .map { it.config }

    private fun texts() = nodes().flatMap { config -> config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun assertShown(text: String) = assertTrue("$text not in ${texts()}", text in texts())

    private fun click(label: String) {
        // Takes the first node whose text equals the label, and throws if none matches.
        nodes().first { config -> config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
            .get(SemanticsActions.OnClick).action!!()
        idle()
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    private fun startChallenge(minutes: Float = 25f) {
        // Drives the slider through SetProgress; the activity rounds the value to whole minutes.
        nodes().first { SemanticsActions.SetProgress in it }[SemanticsActions.SetProgress].action!!(minutes)
        click("开始挑战")
        click("开始")
    }

    private fun MainActivity.touch() {
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        idle()
    }

    private fun MainActivity.keepsScreenOn() =
        window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun opensOnTheMainScreen() {
        launch()
        assertShown("25 分钟")
        assertShown("开始挑战")
    }

    @Test
    fun theRulesStartAChallengeThatSettlesCountsDownAndSucceeds() {
        val activity = launch().get()
        click("开始挑战")
        // Choosing later closes the rules without starting anything, before the real start below.
        click("稍后")
        assertFalse("挑战规则" in texts())
        startChallenge(minutes = 1f)
        assertShown("请放下手机，10 秒后开始计时")
        assertTrue(activity.keepsScreenOn())
        idle(10)
        assertShown("专注中，还剩 1:00")
        idle(62)
        assertShown("挑战成功！")
        assertFalse(activity.keepsScreenOn())
    }

    @Test
    fun touchOrLeavingFailsItAndTheUserCanRetryOrEnd() {
        val controller = launch()
        startChallenge()
        controller.get().touch()
        // A touch while settling does not fail the challenge.
        assertFalse("a touch while settling counts", texts().any { it.startsWith("挑战失败") })
        idle(10)
        controller.get().touch()
        assertShown("挑战失败：触碰了屏幕")
        click("再试一次")
        // Stopping the activity calls onStop, which fails the retried challenge; restarting brings
        // the screen back to show the result.
        controller.pause().stop().restart().start().resume()
        idle()
        assertShown("挑战失败：离开了应用")
        click("结束挑战")
        assertShown("开始挑战")
    }

    @Test
    fun recordsAreKeptAcrossRestartsNewestFirst() {
        // The first challenge fails on stop and is recorded; the second launch reads that record
        // back from preferences.
        launch().apply { startChallenge() }.pause().stop().destroy()
        launch()
        startChallenge(minutes = 1f)
        idle(72)
        click("结束挑战")
        click("挑战记录")
        val records = texts().filter { "分钟 ·" in it }
        assertTrue(records[0].endsWith("1 分钟 · 成功"))
        assertTrue(records[1].endsWith("25 分钟 · 失败：离开了应用"))
        click("关闭")
        assertEquals(emptyList<String>(), texts().filter { "分钟 ·" in it })
    }

    @Test
    fun donateOpensTheDonationPage() {
        val activity = launch().get()
        click("捐献支持")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(DONATE_URL, intent.dataString)
    }

    @Test
    fun challengeRules() {
        val challenge = Challenge()
        challenge.start(now = 0, minutes = 0)
        challenge.touch()
        challenge.tick(10_000)
        assertEquals("zero minutes end on the tick that ends settling", Stage.SUCCESS, challenge.stage)
        challenge.fail("离开了应用")
        assertEquals(Stage.SUCCESS, challenge.stage)
        challenge.start(now = 0, minutes = 1)
        challenge.tick(10_000)
        challenge.touch()
        challenge.fail("离开了应用")
        assertEquals("the first reason stays", "触碰了屏幕", challenge.reason)
    }
}
