/*
 * Renders one piece of the upcoming screen, chosen by classId: 0 gives the search and new-event
 * header actions, and every other value gives one settings row with its current value and an
 * arrow. Each branch reads settings.value while composing, so a change to the shared state
 * recomposes the piece with the new value. Taps only call Nav; no branch writes settings itself.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.kompakt.calendar.R
import app.kompakt.calendar.model.Words
import app.kompakt.calendar.store.Settings

// One class stands in for several small pieces of content: the header
// actions of the upcoming screen and the setting rows, picked by classId
private class UpcomingScreenItems(
    private val nav: Nav,
    private val settings: MutableState<Settings>,
    private val classId: Int,
) {
    @Composable
    operator fun invoke() {
        // Any classId outside 0 to 6, negatives included, falls to the else branch and shows the
        // place look-up row.
        when (classId) {
            0 -> {
                PressIcon(
                    stringResource(R.string.search),
                    { nav.openSearch() },
                    false,
                    { SearchIcon() },
                )
                // The lambda reads settings.value when tapped, not when composed, so the new event
                // gets the settings current at that moment.
                AddSquare(stringResource(R.string.new_event), { nav.newEvent(settings.value) })
            }
            1 -> {
                // A blank home name, whether empty or only spaces, shows the where-the-phone-is
                // text instead of the name.
                val mark = settings.value.homeName
                ListRow(
                    stringResource(R.string.places_near),
                    value = mark.ifBlank { stringResource(R.string.places_where_phone_is) },
                    arrow = true,
                    onTap = { nav.openPlacesNear() },
                )
            }
            // A negative reminder means none, so -1 shows the none text, while 0 or more is worded
            // by Doc.reminderWords with false for a timed event.
            2 -> {
                // The reminder new timed events are made with
                ListRow(
                    stringResource(R.string.reminders_new_events),
                    value = if (settings.value.reminder < 0) stringResource(R.string.none) else Doc.reminderWords(settings.value.reminder, false),
                    arrow = true,
                    onTap = { nav.openNewEventReminder() },
                )
            }
            // Same negative-means-none rule, but on allDayReminder and with true passed for
            // all-day wording.
            3 -> {
                ListRow(
                    stringResource(R.string.reminders_new_all_day),
                    value = if (settings.value.allDayReminder < 0) stringResource(R.string.none) else Doc.reminderWords(settings.value.allDayReminder, true),
                    arrow = true,
                    onTap = { nav.openNewAllDayReminder() },
                )
            }
            4 -> {
                ListRow(
                    stringResource(R.string.settings_reminders),
                    stringResource(if (settings.value.alerts) R.string.on else R.string.off),
                    arrow = true,
                    onTap = { nav.openReminderSettings() },
                )
            }
            5 -> {
                ListRow(
                    stringResource(R.string.settings_week_starts),
                    Words.capital(Words.weekday(settings.value.firstDay())),
                    arrow = true,
                    onTap = { nav.openWeekStart() },
                )
            }
            6 -> {
                ListRow(
                    stringResource(R.string.birthdays_title),
                    stringResource(if (settings.value.birthdays) R.string.on else R.string.off),
                    arrow = true,
                    onTap = { nav.openBirthdays() },
                )
            }
            else -> {
                // Shows which of the two place texts applies, looked up or as typed, from the
                // lookUp flag.
                ListRow(
                    stringResource(R.string.settings_places),
                    stringResource(if (settings.value.lookUp) R.string.settings_places_looked_up else R.string.settings_places_as_typed),
                    arrow = true,
                    onTap = { nav.openPlacesLookUp() },
                )
            }
        }
    }
}
