/*
 * Renders the length picker for a draft event: a label, rows of four length chips, then a line
 * saying when the draft ends. Each chip reports its minutes to Key, along with whether they equal
 * length. Tapping a chip hands editing a copy of the draft with a new end. The closing line reads
 * draft.end, so it reflects the draft as passed in.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.kompakt.calendar.R
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.store.Draft

/** Lengths offered as quick chips. */
private val Lengths = longArrayOf(15, 30, 45, 60, 90, 120, 180, 240) // minutes

class PickTimeContent(
    private val draft: Draft,
    private val is24Hour: Boolean,
    private val length: Long,
    private val editing: Editing,
) {
    @Composable
    operator fun invoke() {
        run {
            Column {
                KeyLabel(stringResource(R.string.pick_lasts))
                // Four chips to a row
                val rows = Lengths.map { min ->
                    val text = if (min < 60) stringResource(R.string.pick_length_minutes, min.toInt()) else stringResource(R.string.pick_length_hours, if (min % 60 == 0L) "${min / 60}" else "${min / 60}½")
                    (min to text)
                }.chunked(4)
                // The eight lengths give two rows of four. Labels under 60 minutes use the minutes
                // string; longer ones use whole hours, with ½ appended when minutes are not a
                // multiple of 60. For example, 90 gives "1½" and 120 gives "2".
                for (row in rows.iterator()) {
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 9.dp)) {
                        for (chip in row.iterator()) {
                            // The accessibility text comes from a plural resource chosen and
                            // formatted by the chip's minute count. Selection is an exact match
                            // between length and the chip's minutes.
                            Key(chip.second, length == chip.first, Modifier.weight(1f), pluralStringResource(R.plurals.pick_length_a11y, chip.first.toInt(), chip.first.toInt()), onClick = {
                                // Only the end moves; the start stays where it was set.
                                editing.edit(draft.copy(end = draft.start.plusMinutes(chip.first)))
                            })
                        }
                    }
                }
                run {
                    // endD is positive only when the end date is after the start date. For
                    // example, a start at 23:30 with a 60 minute chip ends at 00:30, which picks
                    // the next-day wording. A same-day end picks the plain wording.
                    val endD = draft.end.toLocalDate().compareTo(draft.start.toLocalDate())
                    Quiet(stringResource(if (endD > 0) R.string.pick_ends_next_day else R.string.pick_ends_at, Words.time(draft.end.toLocalTime(), is24Hour)))
                }
            }
        }
        return
    }
}
