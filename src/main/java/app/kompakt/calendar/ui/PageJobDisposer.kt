package app.kompakt.calendar.ui

import androidx.compose.runtime.DisposableEffectResult

import kotlinx.coroutines.Job

// Cancels the running page job when the effect leaves the composition.
class PageJobDisposer(private val pageJob: Array<Job?>) : DisposableEffectResult {
    override fun dispose() {
        // An empty slot means there is no job to cancel.
        pageJob[0]?.cancel()
    }
}
