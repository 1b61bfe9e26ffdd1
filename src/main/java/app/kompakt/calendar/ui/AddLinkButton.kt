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
    nav: Nav,
    busy: MutableState<Boolean>,
    status: MutableState<String>
) {
    // The click handler is rebuilt only when scope, context, url or nav change, so other
    // recompositions reuse the same lambda.
    TopButton(
        stringResource(R.string.link_add_button),
        primary = true,
        enabled = ready,
        onClick =
            remember(scope, context, url, nav) {
                { addLinkScreenAdd(context, busy, status, url, nav, scope) }
            }
    )
}
