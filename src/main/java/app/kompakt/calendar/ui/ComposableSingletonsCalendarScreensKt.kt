/*
 * Holds four icon lambdas built on GlyphIcon; only lambda_2 passes a size, 40.dp.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the calendar screens.
 */
object ComposableSingletonsCalendarScreensKt {
  val lambda_1: @Composable () -> Unit = {
    GlyphIcon(Glyph.Upcoming)
  }

  val lambda_2: @Composable () -> Unit = {
    GlyphIcon(Glyph.Upcoming, size = 40.dp)
  }

  /**
   * lambda_3 and lambda_4 compose the same search glyph as two separate instances.
   */
  val lambda_3: @Composable () -> Unit = {
    GlyphIcon(Glyph.Search)
  }

  val lambda_4: @Composable () -> Unit = {
    GlyphIcon(Glyph.Search)
  }
}
