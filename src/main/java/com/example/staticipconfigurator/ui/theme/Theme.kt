/*
 * Wraps the app's content in MaterialTheme with its default colour scheme, typography and shapes.
 */
package com.example.staticipconfigurator.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun StaticIPConfiguratorTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
