/*
 * Collects Boolean flow values, storing each one in the shared barSeen map under barKey and
 * mirroring it into hasBar. Both classId branches do the same thing.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class BarSeenCollector(
    private val classId: Int,
    private val barKey: Int,
    private val hasBar: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        when (classId) {
            0 -> {
                barSeen[barKey] = value
                hasBar.value = value
                Unit
            }
            else -> {
                barSeen[barKey] = value
                hasBar.value = value
                Unit
            }
        }
    }
}
