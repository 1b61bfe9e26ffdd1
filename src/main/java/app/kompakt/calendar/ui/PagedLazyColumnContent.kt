/*
 * Holds every argument of one PagedLazyColumn call and replays that call when invoked as a
 * (Composer, Int) -> Unit, so the same column can be composed again with identical inputs. The Int
 * passed to invoke is ignored, and the two stored flag words are used instead.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

private class PagedLazyColumnContent(
    private val modifier: Modifier,
    private val state: LazyListState,
    private val onSettled: () -> Unit,
    private val height: Float,
    private val index: Int?,
    private val enabled: Boolean,
    private val sizes: Map<Int, Float>,
    private val reverse: Boolean,
    private val flag: Boolean?,
    private val onPage: (Float) -> Unit,
    private val changed: Int,
    private val changed2: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, unused: Int) {
        // Only the first flags word gets its low bit set before going through updateChangedFlags,
        // while changed2 is passed on unchanged.
        val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 0x1)

        PagedLazyColumn(
            modifier,
            state,
            onSettled,
            height,
            index,
            enabled,
            sizes,
            reverse,
            flag,
            onPage,
            composer,
            updateChangedFlags,
            changed2,
        )
    }
}
