/*
 * Called with a DisposableEffectScope, it returns PagedColumnOnDispose over the shared jobs array,
 * with 0 for classId 0 and 1 for any other classId.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.Job

class PagingLambda1(val jobs: Array<Job?>, val classId: Int) :
    (DisposableEffectScope) -> Any {
    override fun invoke(scope: DisposableEffectScope): Any {
            return when (classId) {
                0 -> PagedColumnOnDispose(jobs, 0)
                else -> PagedColumnOnDispose(jobs, 1)
            }
    }
}
