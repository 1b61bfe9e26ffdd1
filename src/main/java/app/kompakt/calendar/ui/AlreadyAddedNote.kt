/*
 * Shows the already-added account names, joined with ", ". Code 0 puts them inside quiet text; any
 * other code shows a list row with the names as detail.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.kompakt.calendar.R

internal class AlreadyAddedNote(val classId: Int, val accounts: List<String>) {
    @Composable
    fun Content() {
        when (classId) {
            0 -> Quiet(stringResource(R.string.add_davx_already, accounts.joinToString()))
            else -> ListRow(stringResource(R.string.google_already), detail = accounts.joinToString())
        }
    }
}
