package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable

/**
 * A flat item list built by calling [item]; unkeyed items get a positional key.
 */
class PagedScope {
    internal val rows = ArrayList<Row>()
    fun item(key: Any? = null, heading: Boolean = false, content: @Composable () -> Unit) {
        // An unkeyed row takes its index as its key. For example, a first unkeyed row gets
        // "position:0".
        rows.add(Row(key ?: "position:${rows.size}", heading, content))
    }

    /** One recorded item: its key, whether it is a heading, and its content. */
    data class Row(val key: Any, val heading: Boolean, val content: @Composable () -> Unit)
}
