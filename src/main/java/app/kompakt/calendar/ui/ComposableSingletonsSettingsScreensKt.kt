/*
 * Holds thirty-one lambdas, and each one composes a single Heading, Note or Quiet item from string
 * resources or one 64.dp calendar glyph. Strings are looked up when the lambda composes, so a
 * locale change shows on the next composition. Every Note passes null and false. Four lambdas
 * format their text with the store name as the only argument, and the inner resource is resolved
 * first.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.kompakt.calendar.R

/**
 * Shared composable lambdas used by the settings screens.
 */
object ComposableSingletonsSettingsScreensKt {
  val lambda_1: @Composable () -> Unit = {
    Heading(stringResource(R.string.accounts_signed_in))
  }

  val lambda_2: @Composable () -> Unit = {
    Heading(stringResource(R.string.accounts_other_apps))
  }

  val lambda_3: @Composable () -> Unit = {
    Heading(stringResource(R.string.signin_icloud_heading))
  }

  val lambda_4: @Composable () -> Unit = {
    Note(stringResource(R.string.signin_icloud_1), null, false)
  }

  val lambda_5: @Composable () -> Unit = {
    Note(stringResource(R.string.signin_icloud_2), null, false)
  }

  /**
   * The outer string needs one placeholder for the store name, because Java formatting ignores
   * extra arguments and the name would not appear without it.
   */
  val lambda_6: @Composable () -> Unit = {
    Note(stringResource(
		    R.string.signin_icloud_3,
		    stringResource(R.string.store_name)
		), null, false)
  }

  val lambda_7: @Composable () -> Unit = {
    Heading(stringResource(R.string.signin_google_heading))
  }

  val lambda_8: @Composable () -> Unit = {
    Note(stringResource(R.string.signin_google_1), null, false)
  }

  /**
   * This follows the same pattern as lambda_6: the store name fills the placeholder in
   * signin_google_2.
   */
  val lambda_9: @Composable () -> Unit = {
    Note(
      stringResource(
		    R.string.signin_google_2,
		    stringResource(R.string.store_name)
		), null, false,
    )
  }

  val lambda_10: @Composable () -> Unit = {
    Note(stringResource(R.string.signin_google_3), null, false)
  }

  /**
   * lambda_11 and lambda_14 use Quiet, which takes only the text.
   */
  val lambda_11: @Composable () -> Unit = {
    Quiet(stringResource(R.string.signin_google_note))
  }

  val lambda_12: @Composable () -> Unit = {
    Note(stringResource(R.string.signin_caldav_note), null, false)
  }

  val lambda_13: @Composable () -> Unit = {
    Heading(stringResource(R.string.settings_calendars))
  }

  val lambda_14: @Composable () -> Unit = {
    Quiet(stringResource(R.string.reminders_note))
  }

  /**
   * lambda_15 and lambda_16 pass the store name the same way, but into a Quiet line.
   */
  val lambda_15: @Composable () -> Unit = {
    Quiet(stringResource(
		    R.string.places_note_1,
		    stringResource(R.string.store_name)
		))
  }

  val lambda_16: @Composable () -> Unit = {
    Quiet(stringResource(
		    R.string.places_note_2,
		    stringResource(R.string.store_name)
		))
  }

  /**
   * This is the only non-text item here. It matches lambda_1 of the event screen but is a separate
   * instance.
   */
  val lambda_17: @Composable () -> Unit = {
    GlyphIcon(Glyph.Calendar, size = 64.dp)
  }

  val lambda_18: @Composable () -> Unit = {
    Heading(stringResource(R.string.google_calralin_heading))
  }

  val lambda_19: @Composable () -> Unit = {
    Note(stringResource(R.string.google_calralin_1), null, false)
  }

  val lambda_20: @Composable () -> Unit = {
    Heading(stringResource(R.string.google_more_heading))
  }

  val lambda_21: @Composable () -> Unit = {
    Note(stringResource(R.string.google_more_why), null, false)
  }

  /**
   * After this Heading, lambda_23 to lambda_29 are Notes that differ only in their resource ID.
   */
  val lambda_22: @Composable () -> Unit = {
    Heading(stringResource(R.string.google_set_up))
  }

  val lambda_23: @Composable () -> Unit = {
    Note(stringResource(R.string.google_1_get), null, false)
  }

  val lambda_24: @Composable () -> Unit = {
    Note(stringResource(R.string.google_where), null, false)
  }

  val lambda_25: @Composable () -> Unit = {
    Note(stringResource(R.string.google_1_done), null, false)
  }

  val lambda_26: @Composable () -> Unit = {
    Note(stringResource(R.string.google_2), null, false)
  }

  val lambda_27: @Composable () -> Unit = {
    Note(stringResource(R.string.google_3), null, false)
  }

  val lambda_28: @Composable () -> Unit = {
    Note(stringResource(R.string.google_4), null, false)
  }

  val lambda_29: @Composable () -> Unit = {
    Note(stringResource(R.string.google_5), null, false)
  }

  /**
   * The last pair is a Heading followed by a Note.
   */
  val lambda_30: @Composable () -> Unit = {
    Heading(stringResource(R.string.google_changes))
  }

  val lambda_31: @Composable () -> Unit = {
    Note(stringResource(R.string.google_keep), null, false)
  }
}
