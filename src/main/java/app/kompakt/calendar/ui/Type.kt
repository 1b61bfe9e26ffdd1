/*
 * Text sizes in sp, from 19 for small text to 26 for titles.
 */
package app.kompakt.calendar.ui

import androidx.compose.ui.unit.sp

object Type {
    val Label = 22.sp
    val Title = 26.sp
    val Button = 22.sp
    val Small = 19.sp
}
