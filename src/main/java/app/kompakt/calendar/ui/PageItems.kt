package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable

/**
 * A [LazyListScope] that records its items instead of emitting them: every item's key,
 * with unkeyed items given a positional one, and an emitter that replays the call
 * on a real scope with those keys.
 */
class PageItems : LazyListScope {
    val keys = ArrayList<Any>()
    val emit = ArrayList<LazyListScope.() -> Unit>()

    override fun item(key: Any?, contentType: Any?, content: @Composable LazyItemScope.() -> Unit) {
        val index = keys.size
        // The fallback key is the item's position among all recorded items. For example, a third
        // unkeyed item gets "position:2".
        val resolved = key ?: "position:$index"
        keys += resolved
        // Replay passes the resolved key, so the real scope sees the same key that was recorded.
        emit += { item(resolved, contentType, content) }
    }

    override fun items(
        count: Int,
        key: ((Int) -> Any)?,
        contentType: (Int) -> Any?,
        itemContent: @Composable LazyItemScope.(Int) -> Unit,
    ) {
        val base = keys.size
        // Positional keys continue from earlier calls. After 3 items, two unkeyed ones get
        // "position:3" and "position:4".
        val keys = List(count) { index -> key?.invoke(index) ?: "position:${base + index}" }
        this.keys.addAll(keys)
        // Replay reads the precomputed list and does not call the key function again.
        emit += { items(count, { keys[it] }, contentType, itemContent) }
    }

    /** Replays the recorded items on a real [scope]. */
    fun addTo(scope: LazyListScope) = emit.forEach { scope.it() }
}
