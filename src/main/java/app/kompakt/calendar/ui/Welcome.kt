package app.kompakt.calendar.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.kompakt.calendar.R

/**
 * What the app is, and a button that asks for calendar access; once access was refused for good
 * ([denied]), the button opens the app's system settings instead.
 */
@Composable
fun WelcomeScreen(ask: () -> Unit, openSettings: () -> Unit, denied: Boolean) {
    val app = stringResource(R.string.store_name)
    Column(Modifier.fillMaxSize()) {
        Centered(app, listOfNotNull(stringResource(R.string.welcome_why, app), if (denied) stringResource(R.string.welcome_denied) else null)) {
            GlyphIcon(Glyph.Calendar, 64.dp, Ink)
        }
        val modifier = Modifier.padding(start = 12.dp, top = 16.dp, end = 12.dp)
        if (denied) BigButton(stringResource(R.string.welcome_settings), true, modifier, onClick = openSettings)
        else BigButton(stringResource(R.string.welcome_allow), true, modifier, onClick = ask)
    }
}
