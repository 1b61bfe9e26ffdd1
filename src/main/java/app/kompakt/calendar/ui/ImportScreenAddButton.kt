/*
 * Shows the add-all button, which is enabled only when a target calendar exists and no import is
 * running. A tap sets adding to true and launches ImportScreenAddAll in the given scope. That task
 * clears the flag when it finishes.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.kompakt.calendar.R
import app.kompakt.calendar.model.FileEvents
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ImportScreenAddButton(settings: State<Settings>, adding: MutableState<Boolean>, status: MutableState<String>, file: FileEvents, cal: Cal?, nav: Nav, scope: CoroutineScope) {
    // The click lambda is rebuilt when the keys change. adding and status are not keys but are
    // state holders, so their current values are read.
    BigButton(stringResource(R.string.import_add_all), true, Modifier.padding(12.dp, 16.dp, 12.dp, 8.dp), cal != null && !adding.value, onClick = remember(cal, scope, file, settings, nav) {
        {
            if (cal != null) {
                // Setting the flag before launching disables the button against a second tap.
                adding.value = true
                scope.launch(block = ImportScreenAddAll(nav, cal, file, settings, adding, status))
            }
        }
    })
}
