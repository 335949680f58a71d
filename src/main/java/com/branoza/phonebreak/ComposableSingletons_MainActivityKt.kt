/*
 * Keeps fixed Compose lambdas that capture no state, each showing one text label with Material 3
 * Text, created once so every recomposition can pass the same instance.
 */
package com.branoza.phonebreak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * MainActivity 中不捕获状态的可组合 lambda 的单例缓存。
 */
internal object ComposableSingletons_MainActivityKt {
    val recordsLabel: @Composable () -> Unit = { Text("挑战记录") }
    /**
     * The only label that sets its own color, a fixed ARGB value, instead of taking the
     * surrounding content color.
     */
    val endButtonLabel: @Composable RowScope.() -> Unit = { Text("结束挑战", color = Color(0xFF657174)) }
    val retryButtonLabel: @Composable RowScope.() -> Unit = { Text("再试一次") }
    val donateButtonLabel: @Composable RowScope.() -> Unit = { Text("捐献支持") }
    val laterButtonLabel: @Composable RowScope.() -> Unit = { Text("稍后") }
    val startButtonLabel: @Composable RowScope.() -> Unit = { Text("开始") }
    val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("关闭") }
    val startChallengeButtonLabel: @Composable RowScope.() -> Unit = { Text("开始挑战") }
    val rulesTitle: @Composable () -> Unit = { Text("挑战规则") }
}
