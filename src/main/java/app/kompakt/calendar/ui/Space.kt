/*
 * Fixed layout sizes in dp; header, back slot, row and icon column all share 64 dp.
 */
package app.kompakt.calendar.ui

import androidx.compose.ui.unit.dp

object Space {
    val Margin = 16.dp
    val Header = 64.dp
    val Rule = 3.dp
    val BackSlot = Header
    val Row = BackSlot
    val RowPad = 14.dp
    val IconColumn = Row
    val DividerEnd = 8.dp
    val Section = 28.dp
    val GutterEnd = 4.dp
}
