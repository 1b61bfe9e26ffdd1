/*
 * Two zero-argument actions share this class, and classId picks between them. Case 0 reads the
 * page counter and returns PagedColumnHiddenFrom built from the scroll state, the heights map, the
 * page breaks and an integer set. Any other classId acts on an Editing: it clears focus, flips
 * e.quick, stores the negated flag in preferences, and then decides whether the help is shown.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import app.kompakt.calendar.CalendarApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

class PagingLambda14(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val classId: Int,
) : () -> Any {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any {
            when (classId) {
                0 -> {
                    // Read the page so the result follows its changes
                    (first as MutableIntState).intValue
                    val heights = third as HashMap<Int, Int>
                    return PagedColumnHiddenFrom(
                        second as ScrollState,
                        heights,
                        fourth as PageBreaks,
                        fifth as HashSet<Int>,
                    )
                }
                else -> {
                    val fm = first as FocusManager
                    val e = second as Editing
                    val scope = third as CoroutineScope
                    val helpVisible = fourth as MutableState<Boolean>
                    val typingFocus = fifth as FocusRequester
                    // Focus is cleared before the flip, and the typing field gets it back only
                    // through the requestFocus call below.
                    fm.clearFocus()
                    e.quick = !e.quick
                    // The preference key depends on the UI language
                    CalendarApp.instance.prefs.p.edit()
                        .putBoolean(
                            if (((CalendarApp.instance.resources?.configuration?.locales?.get(0)) ?: Locale.getDefault())
                                    .language == "en"
                            ) "fillIn" else "fillInOther",
                            !e.quick,
                        ).apply()
                    // Help shows only when quick is now on and the text is empty. For example,
                    // switching quick on with text "x" hides it.
                    helpVisible.value = e.quick && e.text.isEmpty()
                    // requestFocus runs inside a coroutine launched on scope, not directly in this
                    // call.
                    if (helpVisible.value) scope.launch { typingFocus.requestFocus() }
                    return kotlin.Unit
                }
            }
    }
}
