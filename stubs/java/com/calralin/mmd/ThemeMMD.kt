/*
 * Stand-in for the device maker's theme (com.calralin.mmd), which cannot be had here: a plain
 * black-on-white Material theme for an e-ink screen, with only what the app calls.
 */
package com.calralin.mmd

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun ThemeMMD(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = Color.Black, onPrimary = Color.White, secondary = Color.Black, onSecondary = Color.White,
        background = Color.White, onBackground = Color.Black, surface = Color.White, onSurface = Color.Black,
    ),
    content = content,
)
