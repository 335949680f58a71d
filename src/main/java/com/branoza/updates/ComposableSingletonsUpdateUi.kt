/*
 * Keeps the install and dismiss button labels as single shared composable lambdas, each drawing
 * fixed Chinese text in a row.
 */
package com.branoza.updates

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUpdateUi {
    val installButtonLabel: @Composable RowScope.() -> Unit = {
        Text("安装新版")
    }
    val dismissButtonLabel: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }
}
