/*
 * Builds the edit screen's top-bar buttons. For a draft with no event id, a toggle flips
 * editing.quick, mirrors it into typing, and requests focus after a short delay when switching
 * into typing. Save launches a coroutine that saves the draft to cal, closes the editor, and puts
 * any failure message in status, with saving set for the duration.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import app.kompakt.calendar.R
import app.kompakt.calendar.store.Cal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Top bar buttons: when creating, a toggle between typing and filling in; then Save,
 *  enabled when [ready]. */
@Composable
internal fun editTopButtons(
    editing: Editing, focusManager: FocusManager, scope: CoroutineScope,
    ready: Boolean, cal: Cal?, nav: Nav,
    typing: MutableState<Boolean>, focus: FocusRequester,
    status: MutableState<String>, saving: MutableState<Boolean>,
) {
    // Only a draft without an event id gets the mode toggle.
    if (editing.eventId == null) {
        val typeText = stringResource(if (editing.quick) R.string.mode_fill_in else R.string.mode_type)
        TopButton(
            typeText, onClick = remember(focusManager, editing, scope) {
                {
                    focusManager.clearFocus()
                    editing.quick = !editing.quick
                    typing.value = editing.quick
                    if (editing.quick) scope.launch { focusAfterDelay(focus) }
                }
            },
        )
    }
    val save = stringResource(R.string.save)
    TopButton(
        save,
        onClick = remember(cal, editing, scope, nav) {
            {
                scope.launch {
                    // A tap while saving is true does nothing; finally resets it, so a failed save
                    // can be retried.
                    if (saving.value) return@launch
                    saving.value = true
                    try {
                        editing.save(cal)
                        // Reached only if save returns, so a thrown error keeps the editor open.
                        nav.closeEditing()
                    } catch (ce: java.util.concurrent.CancellationException) {
                        // Cancellation is rethrown so the handler below never turns it into a
                        // status message.
                        throw ce
                    } catch (e: Exception) {
                        status.value = e.message.orEmpty()
                    } finally { saving.value = false }
                }
            }
        },
        secondary = true, enabled = ready,
    )
}
