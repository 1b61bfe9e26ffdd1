/*
 * Allows two short of target: target 10 accepts index 8 upward.
 */
package app.kompakt.calendar.ui

fun reachedTarget(index: Int, target: Int) = index >= target - 2
