/*
 * Holds seven composable lambdas, each created once with the object; four pass a label string and a
 * value string to Fact, the fifth composes Credits, and the last two are the coffee page's.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.kompakt.calendar.R

/**
 * Shared composable lambdas used by the About screen.
 */
object ComposableSingletonsAboutKt {
  /**
   * Both strings are resolved on each composition, so they follow the current locale.
   */
  val lambda_1: @Composable () -> Unit = {
    Fact(stringResource(R.string.about_app), stringResource(R.string.store_name))
  }

  val lambda_2: @Composable () -> Unit = {
    Fact(stringResource(R.string.about_made_by), stringResource(R.string.made_by_value))
  }

  val lambda_3: @Composable () -> Unit = {
    Fact(stringResource(R.string.about_questions), stringResource(R.string.support_email))
  }

  val lambda_4: @Composable () -> Unit = {
    Fact(stringResource(R.string.about_privacy), stringResource(R.string.about_privacy_value))
  }

  val lambda_5: @Composable () -> Unit = {
    Credits()
  }

  val lambda_6: @Composable () -> Unit = {
    Note(stringResource(R.string.coffee_why))
  }

  val lambda_7: @Composable () -> Unit = {
    Box(Modifier.fillMaxWidth().padding(top = 16.dp), contentAlignment = Alignment.Center) { QrCode(Modifier) }
  }
}
