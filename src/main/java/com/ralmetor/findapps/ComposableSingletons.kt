/*
 * Holds the button label lambdas as fixed values in an object, so every use shares the same
 * instance.
 */
package com.ralmetor.findapps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.ralmetor.findapps.ui.theme.bgColor

object ComposableSingletons {
    val ExitLabel: @Composable RowScope.() -> Unit = { Text("退出", color = Color.White, style = MaterialTheme.typography.titleMedium) }
    /**
     * Same text style as ExitLabel, but tinted with the theme's bgColor instead of white.
     */
    val AgreeLabel: @Composable RowScope.() -> Unit = { Text("同意", color = bgColor, style = MaterialTheme.typography.titleMedium)}
}
