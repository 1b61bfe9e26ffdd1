/*
 * Shows a quiet notice using the import_capped text filled with the file's event count.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.kompakt.calendar.R
import app.kompakt.calendar.model.FileEvents

@Composable
internal fun ImportScreenNotice(file: FileEvents) {
    Quiet(stringResource(R.string.import_capped, file.events.size))
}
