/*
 * Lets the user set a draft's start time by tapping keys: an hour grid, an am/pm row in 12-hour
 * mode, a minute grid and a minute nudge. Each tap builds a changed copy of the draft from
 * draft.start and hands it to editing.setDraft. Nothing is kept locally, so the highlighted keys
 * follow whichever draft is passed in next.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.kompakt.calendar.R
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.store.Draft

/** Screen to pick the draft's start time from an hour grid and a minute grid. */
@Composable
fun PickTimeScreen(
  draft: Draft,
  is24Hour: Boolean,
  editing: Editing,
) {
  val time = draft.start.toLocalTime()
  val labels =
    if (is24Hour) {
      (0..23).toList()
    } else {
      // Starting at 12 makes the grid read 12, 1…11; 12 % 12 maps that key to hour 0, or to 12
      // after noon.
      listOf(12) + (1..11).toList()
    }
  Column {
    KeyLabel(stringResource(R.string.pick_starts_at, Words.time(time!!, is24Hour)))
    labels.chunked(6).forEach { row ->
      Row(Modifier.fillMaxWidth().padding(horizontal = 9.dp)) {
        row.forEach { lbl ->
          // In 12-hour mode the label keeps the current half of the day.
          val h = if (is24Hour) lbl else (lbl % 12) + if (time.hour >= 12) 12 else 0
          val text = if (is24Hour) "%02d".format(h) else lbl.toString()
          Key(
            text,
            time.hour == h,
            Modifier.weight(1f),
            onClick = { editing.setDraft(draft.copy(start = draft.start.withHour(h))) },
          )
        }
      }
    }
    // 12-hour mode: the hour labels are ambiguous without am/pm.
    if (!is24Hour) {
      Row(Modifier.fillMaxWidth().padding(horizontal = 9.dp)) {
        // AM takes 12 hours off only when the hour is 12 or later, so 15:30 becomes 3:30 and an am
        // time is left as is.
        Key(
          stringResource(R.string.time_am),
          time.hour < 12,
          Modifier.weight(1f),
          onClick = {
            editing.setDraft(
              draft.copy(start = if (time.hour >= 12) draft.start.minusHours(12) else draft.start)
            )
          },
        )
        Key(
          stringResource(R.string.time_pm),
          time.hour >= 12,
          Modifier.weight(1f),
          onClick = {
            editing.setDraft(
              draft.copy(start = if (time.hour < 12) draft.start.plusHours(12) else draft.start)
            )
          },
        )
      }
    }
  }
  Column {
    // Twelve keys, 0 to 55 in steps of 5, laid out in two rows of six; a minute such as 7
    // highlights no key.
    KeyLabel(stringResource(R.string.pick_minutes))
    (0..55 step 5).chunked(6).forEach { row ->
      Row(Modifier.fillMaxWidth().padding(horizontal = 9.dp)) {
        row.forEach { minute ->
          Key(
            ":%02d".format(minute),
            time.minute == minute,
            Modifier.weight(1f),
            pluralStringResource(R.plurals.pick_minutes_a11y, minute, minute),
            onClick = { editing.setDraft(draft.copy(start = draft.start.withMinute(minute))) },
          )
        }
      }
    }
    // The nudge adds minutes with plusMinutes, so 11:58 plus 5 rolls to 12:03, and unlike the grid
    // taps it then locks Field.When.
    Doc.MinuteNudge(time!!, is24Hour) { added ->
      editing.setDraft(draft.copy(start = draft.start.plusMinutes(added.toLong())))
      editing.lock(Field.When)
    }
  }
}
