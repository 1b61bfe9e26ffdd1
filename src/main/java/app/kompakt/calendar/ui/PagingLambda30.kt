/*
 * Zero-argument actions chosen by classId. Cases 0, 1 and 2 build a PagedLazyColumnBack from a
 * callback, a history deque, a LazyListState and mutState, then pass it to PagedLazyColumnTurn
 * with the jobs array and scope. Any other classId works on an Editing. With no Cal it only sets a
 * message. Otherwise, unless mutState2 is already true, it sets mutState2, shows the saving text
 * and launches EditScreenSave with an adjusted copy of the draft.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import app.kompakt.calendar.R
import app.kompakt.calendar.Strings
import app.kompakt.calendar.store.Cal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// classId picks which captured lambda an instance stands for; the fields hold its captured values
class PagingLambda30(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val mutState: MutableState<Any?>,
    val fifth: Any?,
    val sixth: Any?,
    val classId: Int,
) : () -> Any {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any {
            when (classId) {
                0 -> {
                    val presima = PagedLazyColumnBack(
                        first as () -> Any?,
                        second as ArrayDeque<Any?>,
                        third as LazyListState,
                        mutState,
                    )
                    // Nothing is launched here directly: the jobs array, the scope and the built
                    // object all go to PagedLazyColumnTurn.
                    PagedLazyColumnTurn(fifth as Array<Job?>, sixth as CoroutineScope, presima)
                    return Unit
                }
                1 -> {
                    val presima = PagedLazyColumnBack(
                        first as () -> Any?,
                        second as ArrayDeque<Any?>,
                        third as LazyListState,
                        mutState,
                    )
                    PagedLazyColumnTurn(fifth as Array<Job?>, sixth as CoroutineScope, presima)
                    return Unit
                }
                2 -> {
                    val presima = PagedLazyColumnBack(
                        first as () -> Any?,
                        second as ArrayDeque<Any?>,
                        third as LazyListState,
                        mutState,
                    )
                    PagedLazyColumnTurn(fifth as Array<Job?>, sixth as CoroutineScope, presima)
                    return Unit
                }
                else -> {
                    val b = first as Cal?
                    val err = second as Editing
                    val scope = third as CoroutineScope
                    // In this case mutState holds the message text, which its MutableState<Any?>
                    // type can carry alongside its cases 0–2 use.
                    val mutStateMsg = mutState
                    val mutState2 = fifth as MutableState<Boolean>
                    val nav = sixth as Nav
                    // Without a Cal only the message changes. No save starts, and mutState2 is
                    // left as it was.
                    if (b == null) {
                        val res = resources
                        // Without resources the English table is used
                        mutStateMsg.value =
                            if (res == null) {
                                Strings.English.format(
                                    Strings.English.strings[Strings.English.names[R.string.choose_calendar_first]] ?: "",
                                )
                            } else {
                                res.getString(R.string.choose_calendar_first)
                            }
                    } else if (!mutState2.value) {
                        mutState2.value = true
                        mutStateMsg.value = of(R.string.saving)
                        val draft = err.draft
                        // Titles that trim to empty fall back to the new_event string. For
                        // example, "  Lunch " becomes "Lunch", while "   " becomes the default.
                        val title = err.draft.title.trim()
                        // copy keeps the draft's other fields and replaces title and rule. The
                        // rule comes from the Editing, err.rule, not from the draft.
                        val mars = draft.copy(
                            title = title.ifEmpty { of(R.string.new_event) },
                            rule = err.rule,
                        )
                        // EditScreenSave receives both the Editing and the adjusted copy mars,
                        // plus mutState2 and the message state.
                        scope.launch {
                            EditScreenSave(
                                nav,
                                err,
                                b,
                                mars,
                                mutState2,
                                mutStateMsg,
                            )
                        }
                    }
                    return Unit
                }
            }
    }
}
