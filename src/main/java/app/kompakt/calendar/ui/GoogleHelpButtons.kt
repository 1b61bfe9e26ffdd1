/*
 * Draws one of two large buttons for the Google help screen. Code 0 uses the google_get label with
 * 8dp top padding; any other code uses google_open with 16dp top padding. Both buttons start the
 * store intent and pass whether calralin is null as BigButton's second argument.
 */
package app.kompakt.calendar.ui

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.kompakt.calendar.R

internal class GoogleHelpButtons(val calralin: Intent?, val context: Context, val store: Intent, val classId: Int) {
    @Composable
    fun Content() {
        when (classId) {
            0 -> {
                val label = stringResource(R.string.google_get)
                val noCalralin = calralin == null
                val modifier = Modifier.padding(12.dp, 8.dp, 12.dp, 8.dp)
                // The launcher is rebuilt only when context or store changes. Its code, 1 here and
                // 2 below, does not change what it launches.
                val onClick = remember(context, store) { GoogleHelpLaunch(store, context, 1) }
                BigButton(label, noCalralin, modifier, onClick = onClick)
            }
            else -> {
                val label = stringResource(R.string.google_open)
                val noCalralin = calralin == null
                val modifier = Modifier.padding(12.dp, 16.dp, 12.dp, 8.dp)
                val onClick = remember(context, store) { GoogleHelpLaunch(store, context, 2) }
                BigButton(label, noCalralin, modifier, onClick = onClick)
            }
        }
    }
}
