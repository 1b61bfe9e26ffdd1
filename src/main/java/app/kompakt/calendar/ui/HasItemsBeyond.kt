/*
 * True only for a positive firstVisible; zero or negative give false.
 */
package app.kompakt.calendar.ui

fun hasItemsBeyond(firstVisible: Int) = firstVisible > 0
