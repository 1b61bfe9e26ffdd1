/*
 * For every classId, builds a PagedLazyColumnForward from the action callback, history deque, list
 * state, pending state, a map viewed as MutableMap<Int, Int> and a counter. It then hands that
 * object, the jobs array and the scope to PagedLazyColumnTurn. Each call builds a new object, but
 * over the same captured history, map, counter and states.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class PagingLambda31(
    val action: () -> Any?,
    val history: ArrayDeque<*>,
    val listState: LazyListState,
    val pending: MutableState<*>,
    val map: Map<*, *>,
    val counter: MutableIntState,
    val jobs: Array<Job?>,
    val scope: CoroutineScope,
    val classId: Int,
) : () -> Any {
    /**
     * Generic arguments are erased, so these casts check only the container class. Elements of
     * another type would surface later, where the values are used, not here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any {
            when (classId) {
                0 -> {
                    val session = PagedLazyColumnForward(
                        action,
                        history as ArrayDeque<Any?>,
                        listState,
                        pending as MutableState<Any?>,
                        map as MutableMap<Int, Int>,
                        counter,
                    )
                    // Nothing is launched here directly: jobs and scope go to PagedLazyColumnTurn
                    // with the new object.
                    PagedLazyColumnTurn(jobs, scope, session)
                    return Unit
                }
                1 -> {
                    val session = PagedLazyColumnForward(
                        action,
                        history as ArrayDeque<Any?>,
                        listState,
                        pending as MutableState<Any?>,
                        map as MutableMap<Int, Int>,
                        counter,
                    )
                    PagedLazyColumnTurn(jobs, scope, session)
                    return Unit
                }
                else -> {
                    val session = PagedLazyColumnForward(
                        action,
                        history as ArrayDeque<Any?>,
                        listState,
                        pending as MutableState<Any?>,
                        map as MutableMap<Int, Int>,
                        counter,
                    )
                    PagedLazyColumnTurn(jobs, scope, session)
                    return Unit
                }
            }
    }
}
