/*
 * Holds three GlyphIcon lambdas: a calendar glyph at 64.dp, and pencil and trash glyphs with no
 * size passed.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the event screen.
 */
object ComposableSingletonsEventScreenKt {
  val lambda_1: @Composable () -> Unit = {
    GlyphIcon(Glyph.Calendar, size = 64.dp)
  }

  val lambda_2: @Composable () -> Unit = {
    GlyphIcon(Glyph.Pencil)
  }

  val lambda_3: @Composable () -> Unit = {
    GlyphIcon(Glyph.Trash)
  }
}
