/*
 * Zero-argument actions chosen by classId. Cases 0, 1 and 2 build a PagedColumnBack from the
 * scroll state, history deque, heights map, page breaks and page counter, then launch
 * PagedColumnTurn with it into jobs[0]. They skip this when the job already there is still active.
 * Any other classId, which the second constructor sets to 3, posts a progress message and launches
 * ImportScreenAddAll. It does this only when a Cal is given and mutState is false.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.kompakt.calendar.R
import app.kompakt.calendar.Strings
import app.kompakt.calendar.model.FileEvents
import app.kompakt.calendar.store.Cal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// classId picks which captured lambda an instance stands for; the fields hold its captured values
class PagingLambda3 : () -> Any {
    val classId: Int
    /**
     * Six untyped slots whose meaning depends on classId. invoke casts them back, so the order in
     * which each constructor fills them must match the casts in its branch.
     */
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?
    val fifth: Any?
    val sixth: Any?
    val scope: CoroutineScope

    /**
     * Used for cases 0–2. The caller supplies classId, and the slots are filled state, history,
     * heights, breaks, page, jobs.
     */
    constructor(
        state: ScrollState,
        history: ArrayDeque<Int>,
        heights: HashMap<Int, Int>,
        breaks: PageBreaks,
        page: MutableIntState,
        jobs: Array<Job?>,
        scope: CoroutineScope,
        classId: Int,
    ) {
        this.classId = classId
        first = state
        second = history
        third = heights
        fourth = breaks
        fifth = page
        sixth = jobs
        this.scope = scope
    }

    /**
     * Always sets classId 3, the else branch. It holds frm in first, mutState in second, massMsg
     * in third, nav in fourth, p3 in fifth and mass in sixth.
     */
    constructor(
        mutState: MutableState<Boolean>,
        massMsg: MutableState<String>,
        mass: MutableState<Boolean>,
        p3: FileEvents,
        frm: Cal?,
        nav: Nav,
        scope: CoroutineScope,
    ) {
        this.classId = 3
        first = frm
        this.scope = scope
        second = mutState
        third = massMsg
        fourth = nav
        fifth = p3
        sixth = mass
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any {
            when (classId) {
                0 -> {
                    val ph = PagedColumnBack(
                        first as ScrollState,
                        second as ArrayDeque<Int>,
                        third as HashMap<Int, Int>,
                        fourth as PageBreaks,
                        fifth as MutableIntState,
                    )
                    val jobs = sixth as Array<Job?>
                    // jobs[0] is shared across calls. A new turn starts when the slot is null, or
                    // when the previous job has completed or been cancelled, because isActive is
                    // then false. Calls made while a turn is running do nothing.
                    if (((jobs[0])?.isActive) != true) {
                        // Storing the new job makes the next call check this one instead of the
                        // old reference.
                        jobs[0] = scope.launch { PagedColumnTurn(ph) }
                    }
                    return Unit
                }
                1 -> {
                    val ph = PagedColumnBack(
                        first as ScrollState,
                        second as ArrayDeque<Int>,
                        third as HashMap<Int, Int>,
                        fourth as PageBreaks,
                        fifth as MutableIntState,
                    )
                    val jobs = sixth as Array<Job?>
                    if (((jobs[0])?.isActive) != true) {
                        jobs[0] = scope.launch { PagedColumnTurn(ph) }
                    }
                    return Unit
                }
                2 -> {
                    val ph = PagedColumnBack(
                        first as ScrollState,
                        second as ArrayDeque<Int>,
                        third as HashMap<Int, Int>,
                        fourth as PageBreaks,
                        fifth as MutableIntState,
                    )
                    val jobs = sixth as Array<Job?>
                    if (((jobs[0])?.isActive) != true) {
                        jobs[0] = scope.launch { PagedColumnTurn(ph) }
                    }
                    return Unit
                }
                else -> {
                    val frm = first as Cal?
                    val mutState = second as MutableState<Boolean>
                    val massMsg = third as MutableState<String>
                    val nav = fourth as Nav
                    val p3 = fifth as FileEvents
                    val mass = sixth as MutableState<Boolean>
                    // Setting mutState to true before launching means another call does nothing
                    // while it stays true. A null frm does nothing at all.
                    if (frm != null && !mutState.value) {
                        mutState.value = true
                        val res = resources
                        // Without resources the English table is used
                        val text = if (res == null) {
                            // The resource id is looked up in names, and the result is looked up
                            // in strings. A missing entry falls back to an empty string before
                            // formatting.
                            Strings.English.format(
                                Strings.English.strings[Strings.English.names[R.string.import_adding]] ?: "",
                            )
                        } else {
                            res.getString(R.string.import_adding)
                        }
                        // massMsg is set before the launch, and ImportScreenAddAll also receives
                        // mutState and massMsg.
                        massMsg.value = text
                        scope.launch { ImportScreenAddAll(nav, frm, p3, mass, mutState, massMsg) }
                    }
                    return Unit
                }
            }
    }
}
