/*
 * Holds six text lambdas: two Heading items and four Note items, each built from one string
 * resource that is resolved when the lambda composes. Every Note passes null and false as its
 * second and third arguments.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.kompakt.calendar.R

/**
 * Shared composable lambdas used by the link screens.
 */
object ComposableSingletonsLinkScreensKt {
  val lambda_1: @Composable () -> Unit = {
    Heading(stringResource(R.string.link_where))
  }

  /**
   * The four Note lambdas differ only in their resource ID.
   */
  val lambda_2: @Composable () -> Unit = {
    Note(stringResource(R.string.link_where_google), null, false)
  }

  val lambda_3: @Composable () -> Unit = {
    Note(stringResource(R.string.link_where_icloud), null, false)
  }

  val lambda_4: @Composable () -> Unit = {
    Note(stringResource(R.string.link_where_proton), null, false)
  }

  val lambda_5: @Composable () -> Unit = {
    Note(stringResource(R.string.link_where_outlook), null, false)
  }

  val lambda_6: @Composable () -> Unit = {
    Heading(stringResource(R.string.link_heading))
  }
}
