/*
 * Holds two lambdas: a Note of one string resource and a Heading of another
 * resource.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.kompakt.calendar.R

/**
 * Shared composable lambdas used by the More screen.
 */
object ComposableSingletonsMoreKt {
  val lambda_1: @Composable () -> Unit = {
    Note(stringResource(R.string.birthdays_why))
  }

  val lambda_2: @Composable () -> Unit = {
    Heading(stringResource(R.string.birthdays_reminder))
  }
}
