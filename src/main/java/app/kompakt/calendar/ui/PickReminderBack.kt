/*
 * Suspends while nav steps back one screen from reminder picking.
 */
package app.kompakt.calendar.ui

suspend fun pickReminderBack(nav: Nav) { nav.back() }
