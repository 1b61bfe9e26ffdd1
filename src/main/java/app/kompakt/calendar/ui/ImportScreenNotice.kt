package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

import app.kompakt.calendar.R
import app.kompakt.calendar.model.FileEvents

@Composable
internal fun ImportScreenHeading(file: FileEvents) {
    // The count goes in twice: once to pick the plural form, once as the format argument.
    Heading(pluralStringResource(R.plurals.import_count, file.events.size, file.events.size))
}

@Composable
internal fun ImportScreenNotice(file: FileEvents) {
    Quiet(stringResource(R.string.import_capped, file.events.size))
}
