/*
 * Holds three lambdas: a Note of one string resource with null and false as its other arguments, a
 * Quiet line of another resource, and the save glyph through GlyphIcon.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.kompakt.calendar.R

/**
 * Shared composable lambdas used by the edit screens.
 */
object ComposableSingletonsEditScreensKt {
  val lambda_1: @Composable () -> Unit = {
    Note(stringResource(R.string.type_english_only), null, false)
  }

  val lambda_2: @Composable () -> Unit = {
    Quiet(stringResource(R.string.no_writable_calendar))
  }

  val lambda_3: @Composable () -> Unit = {
    GlyphIcon(Glyph.Save)
  }
}
