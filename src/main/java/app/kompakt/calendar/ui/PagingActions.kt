/*
 * Gathers the zero-argument callbacks of the calendar screens in one class. classId selects the
 * behavior, and first, second and third are cast to what that branch needs, so an id paired with
 * the wrong arguments throws ClassCastException. Branch 0 computes a scroll-bar place for a lazy
 * list, branch 1 prunes saved state, and the rest edit the event or navigate.
 */
package app.kompakt.calendar.ui

import android.accounts.Account
import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.saveable.SaveableStateHolderImpl
import app.kompakt.calendar.R
import app.kompakt.calendar.Strings.English
import app.kompakt.calendar.model.Repeat
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Place
import app.kompakt.calendar.store.Settings
import app.kompakt.calendar.store.Source

private class PagingActions(
    private val classId: Int,
    private val first: Any,
    private val second: Any,
    private val third: Any,
) : () -> Any? {
    override fun invoke(): Any? =
        when (classId) {
            // Sizes are learned only while items are visible and are kept in the shared map, so
            // the estimates improve as the user scrolls.
            0 -> {
                val state = first as LazyListState
                val layoutInfo = state.layoutInfo
                val map = second as MutableMap<Int, Int>
                val set = third as HashSet<Int>
                for (item in layoutInfo.visibleItemsInfo) {
                    map[item.index] = item.size
                    if (item.contentType == "heading") set += item.index
                }
                val totalItemsCount = layoutInfo.totalItemsCount
                // There is no bar for an empty list or for one that cannot scroll either way.
                if (totalItemsCount <= 0 || (!state.canScrollForward && !state.canScrollBackward)) {
                    null
                } else {
                    // Sizes kept for indices past the current count are dropped before averaging.
                    map.keys.removeAll { it >= totalItemsCount }
                    val mean = map.values.average().toFloat()
                    val meanOrNull: Float? = if (mean.isNaN()) null else mean
                    val avg = (meanOrNull?.coerceAtLeast(1f)) ?: 1f
                    val starts = ArrayList<Pair<Int, Int>>(totalItemsCount)
                    var offset = 0
                    // Each item gets (offset, size), and unmeasured items get the mean size, at
                    // least 1. With sizes {0: 100, 1: 50} and four items the mean is 75, giving
                    // (0,100), (100,50), (150,75) and (225,75).
                    for (index in 0 until totalItemsCount) {
                        val size = map[index]
                        val itemSize = (size?.toFloat() ?: avg).toInt()
                        starts.add(Pair(offset, itemSize))
                        offset += itemSize
                    }
                    val scrollPosition = state.scrollPosition
                    var scrolled = 0
                    // Summing the sizes of the first call items gives the pixel distance above the
                    // first visible one. With call at 2 in the example above that is 150, and
                    // finder then adds its offset.
                    for (index in 0 until (scrollPosition.call as ParcelableSnapshotMutableIntState).intValue) {
                        val size = map[index]
                        scrolled += (size?.toFloat() ?: avg).toInt()
                    }
                    val scrollY = (scrollPosition.finder as ParcelableSnapshotMutableIntState).intValue + scrolled
                    val visibleItemsInfo = layoutInfo.visibleItemsInfo
                    val empty = visibleItemsInfo.isEmpty()
                    val viewportEndOffset = layoutInfo.viewportEndOffset
                    // This is true when a visible item runs more than one pixel past the viewport
                    // end, or when the last visible item is not the list's last.
                    val showingPartial =
                        if (!empty && visibleItemsInfo.any { it.offset + it.size > viewportEndOffset + 1 }) {
                            true
                        } else {
                            (visibleItemsInfo.lastOrNull()?.index ?: 0) < totalItemsCount - 1
                        }
                    // Heading indices are turned into pixel offsets so they match starts, and
                    // indices outside the list are skipped.
                    val headingStarts = HashSet<Int>()
                    for (index in set) {
                        val start = if (index >= 0 && index < starts.size) starts[index] else null
                        val startOffset = start?.component1()
                        if (startOffset != null) headingStarts.add(startOffset)
                    }
                    // pagePlace locates scrollY among the page starts for this viewport height,
                    // and its two numbers become the first two BarPlace values.
                    val pair = pagePlace(
                        pageStarts(starts, viewportEndOffset - layoutInfo.viewportStartOffset, headingStarts),
                        scrollY,
                    )
                    BarPlace(
                        pair.component1().toFloat(),
                        pair.component2().toFloat(),
                        state.canScrollBackward,
                        showingPartial,
                    )
                }
            }

            1 -> {
                val list = second as java.util.ArrayList<String>
                val currentKeys = list.toSet()
                val set = first as MutableSet<String>
                val collection: Collection<String> = currentKeys
                // Keys that were tracked before but are no longer present.
                val stale: Set<String> =
                    when {
                        collection.isEmpty() -> set.toSet()
                        collection is Set<String> -> set.filterNot { collection.contains(it) }.toSet()
                        else -> set.toMutableSet().apply { removeAll(collection) }
                    }
                // State is removed for every key that has left the list, then the tracked set is
                // replaced by the list so the next call compares against it. With no keys,
                // everything tracked is removed.
                for (s in stale) {
                    (third as SaveableStateHolderImpl).removeState(s)
                }
                set.clear()
                set.addAll(list)
                Unit
            }

            2 -> {
                val editing = first as Editing
                val copy = editing.draft.copy(calendarId = (second as Cal).id)
                editing.draft = copy
                editing.lock(Field.Calendar)
                (third as Nav).back()
            }

            3 -> pickPlace(second as Editing, third as Nav, first as Place)

            4 -> {
                val list = TYPING_HELP
                // Text typed by the user becomes a trimmed place with an empty address and
                // Source.Typed, then follows the same pickPlace path as branch 3.
                val place =
                    Place(
                        place = (first as MutableState<String>).value.trim(),
                        address = "",
                        source = Source.Typed,
                    )
                pickPlace(second as Editing, third as Nav, place)
            }

            5 -> {
                val editing = first as Editing
                // Choosing a repeat clears keptRule before the field is locked.
                editing.repeat = second as Repeat
                editing.keptRule = null
                editing.lock(Field.Repeat)
                (third as Nav).back()
            }

            6 -> {
                val nav = first as Nav
                // A new editing session is made only when none is open, with no zone, the current
                // settings, the given calendars as fallback and quick off. The picker opens either
                // way.
                if (nav.editing == null) {
                    nav.editing =
                        FileImport.new(
                            zone = null,
                            settings = (third as MutableState<*>).value as Settings,
                            fallbackCals = second as List<*>,
                        ).apply { quick = false }
                }
                nav.open(Screen.PickCalendar)
            }

            7 -> {
                val context = second as Context
                val account = third as Account
                (first as Nav).open(Screen.SignIn(kind(context, account), account.name))
            }

            else -> {
                val context = first as Context
                val list = second as List<*>
                val state = third as MutableState<Told?>
                syncAll(context, Doc.others(list))
                val args = arrayOf<Any?>()
                val appResources = resources
                // Without resources the message comes from the bundled English strings, with an
                // empty pattern if the key is absent; otherwise the app resources supply it.
                state.value =
                    Told(
                        if (appResources == null) {
                            English.format(English.strings[English.names[R.string.syncing_all]] ?: "", *args)
                        } else {
                            appResources.getString(R.string.syncing_all)
                        },
                    )
            }
        }
}
