package app.kompakt.calendar.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.kompakt.calendar.R
import kotlinx.coroutines.CoroutineScope

// The top bar button that adds the link.
@Composable
fun AddLinkButton(
    ready: Boolean,
    scope: CoroutineScope,
    context: Context,
    url: MutableState<String>,
    name: MutableState<String>,
    nav: Nav,
    busy: MutableState<Boolean>,
    status: MutableState<String>
) {
    // The click handler is rebuilt only when ready, scope, context, url, name or nav change, so
    // other recompositions reuse the same lambda.
    TopButton(
        text = stringResource(R.string.link_add_button),
        enabled = true,
        ready = ready,
        onClick =
            remember(ready, scope, context, url, name, nav) {
                { addLinkScreenAdd(context, busy, status, url, name, nav, scope, ready) }
            }
    )
}
