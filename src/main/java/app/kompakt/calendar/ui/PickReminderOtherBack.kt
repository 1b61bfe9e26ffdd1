/*
 * Suspends while nav steps back one screen from this reminder view.
 */
package app.kompakt.calendar.ui

suspend fun pickReminderOtherBack(nav: Nav) { nav.back() }
