package com.branoza.phonebreak

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * MainActivity 中不捕获状态的可组合 lambda 的单例缓存。
 */
internal object ComposableSingletons_MainActivityKt {
    /**
     * This one and the rules title take no RowScope receiver; the others fit only Row-scoped slots
     * such as button content.
     */
    val `lambda$-200310379`: @Composable () -> Unit = { Text("挑战记录") }
    /**
     * The 0xFF alpha byte makes this text color fully opaque.
     */
    val `lambda$-694911205`: @Composable RowScope.() -> Unit = { Text("结束挑战", color = Color(0xFF657174)) }
    val `lambda$-949849925`: @Composable RowScope.() -> Unit = { Text("再试一次") }
    val `lambda$-963938163`: @Composable RowScope.() -> Unit = { Text("捐献支持") }
    val `lambda$-1630947919`: @Composable RowScope.() -> Unit = { Text("稍后") }
    val `lambda$-1760812497`: @Composable RowScope.() -> Unit = { Text("开始") }
    val `lambda$1860088014`: @Composable RowScope.() -> Unit = { Text("关闭") }
    val `lambda$1937727154`: @Composable RowScope.() -> Unit = { Text("开始挑战") }
    val `lambda$473756406`: @Composable () -> Unit = { Text("挑战规则") }
}
