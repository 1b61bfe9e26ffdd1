/*
 * Shows one list item in one of two forms, chosen by the private constructor's kind. Kind 0 comes
 * from the String constructor and shows the typed text in a ListRow, with stringResource(does) as
 * its last argument. Kind 1 comes from the MutableIntState constructor and shows a count with
 * minus and plus keys that change that state in place. In this counter form, does is the upper
 * bound on the count rather than a resource id.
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.kompakt.calendar.R

class TypingHelpItem private constructor(private val kind: Int, private val does: Int, private val typed: Any) {
    /**
     * The caller owns the state, and the keys mutate it directly, so the caller sees every change
     * without a callback.
     */
    constructor(does: Int, state: MutableIntState) : this(1, does, state)
    constructor(typed: String, does: Int) : this(0, does, typed)

    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> {
                ListRow(typed as String, null, null, false, stringResource(does))
            }
            else -> {
                // This cast holds because only the constructor taking a MutableIntState sets a
                // kind other than 0.
                val count = typed as MutableIntState
                Column {
                    KeyLabel(stringResource(R.string.reminder_other_how_many))
                    Row(modifier = Modifier.fillMaxWidth().padding(start = Space.Margin, end = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(text = count.intValue.toString(), modifier = Modifier.weight(1f), fontSize = Type.Label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // One is the fewest.
                        Key("\u2212", false, Modifier.width(72.dp), stringResource(R.string.reminder_other_fewer), onClick = {
                            if (count.intValue > 1) count.intValue--
                        })
                        // Plus stops at does: with does 5, a count of 4 becomes 5, and further
                        // taps change nothing.
                        Key("+", false, Modifier.width(72.dp), stringResource(R.string.reminder_other_more), onClick = {
                            if (count.intValue < does) count.intValue++
                        })
                    }
                }
            }
        }
    }
}
