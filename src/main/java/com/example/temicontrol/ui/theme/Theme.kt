/*
 * Wraps any content in MaterialTheme with its default colors, typography and shapes.
 */
package com.example.temicontrol.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun TemiControlTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
