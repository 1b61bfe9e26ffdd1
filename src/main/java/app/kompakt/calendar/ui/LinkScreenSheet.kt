/*
 * Fills a column with BigButtons picked by kind. For an account (kinds 0 and 1) it shows a confirm
 * button that runs LinkScreenAccountAction, plus Cancel. For a place Detail (kind 2) it shows
 * Directions, Copy address and Cancel. The private constructor keeps subject and nav untyped; the
 * two public constructors fix what goes in, and each branch casts them back. Every button first
 * sets asking to false, and each callback is cached in the composition, rebuilt only when the
 * objects it captures change.
 */
package app.kompakt.calendar.ui

import android.accounts.Account
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.kompakt.calendar.R
import app.kompakt.calendar.store.Detail

// Kinds 0 and 1 confirm removing the link or signing out; kind 2 offers actions for a place.
@Suppress("UNCHECKED_CAST")
internal class LinkScreenSheet private constructor(
    private val kind: Int,
    private val context: Context,
    private val subject: Any,
    private val nav: Any?,
    private val asking: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {

    /**
     * Account form: the caller picks the kind, which must be 0 or 1, because any other value takes
     * the place branch and fails its Detail cast.
     */
    constructor(context: Context, account: Account, nav: Nav, asking: MutableState<Boolean>, kind: Int) :
        this(kind, context, account, nav, asking)

    /**
     * Place form: kind is fixed at 2, and other is stored in the nav field.
     */
    constructor(asking: MutableState<Boolean>, detail: Detail, context: Context, other: MutableState<*>) :
        this(2, context, detail, other, asking)

    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // As in the settings rows, the body is skipped only when the flags report no change and
        // the composer may skip.
        if ((changed and 17) != 16 || !composer.skipping) {
            when (kind) {
                0 -> {
                    val remove = stringResource(R.string.link_remove, composer, 0)
                    composer.startReplaceGroup(1112748386)
                    val account = subject as Account
                    val nav = this.nav as Nav
                    // Uses or rather than || so every changed call runs on each pass. Each call
                    // checks against its own remembered value and stores the new one, and a
                    // skipped call would leave the slots out of step.
                    val keysChanged = composer.changedInstance(context) or composer.changedInstance(account) or
                        composer.changed(nav)
                    var onRemove = composer.rememberedValue()
                    // The action is rebuilt when context, account or nav is a different instance
                    // from last time, so a tap never acts on an account from an earlier
                    // composition.
                    if (keysChanged || onRemove === Composer.Empty) {
                        onRemove = LinkScreenAccountAction(context, account, nav, asking, 0)
                        composer.updateRememberedValue(onRemove)
                    }
                    composer.endReplaceGroup()
                    BigButton(remove, false, null, false, 0f, onRemove as () -> Unit, composer, 0, 0b11110)
                    val cancel = stringResource(R.string.cancel, composer, 0)
                    composer.startReplaceGroup(1112758488)
                    var onCancel = composer.rememberedValue()
                    // Cancel captures only asking, so it is built once and kept for the life of
                    // the group.
                    if (onCancel === Composer.Empty) {
                        onCancel = { asking.value = false }
                        composer.updateRememberedValue(onCancel)
                    }
                    composer.endReplaceGroup()
                    BigButton(cancel, true, null, false, 0f, onCancel as () -> Unit, composer, 196656, 28)
                }
                1 -> {
                    val signOut = stringResource(R.string.sign_out, composer, 0)
                    composer.startReplaceGroup(1070286349)
                    val account = subject as Account
                    val nav = this.nav as Nav
                    val keysChanged = composer.changedInstance(context) or composer.changedInstance(account) or
                        composer.changed(nav)
                    var onSignOut = composer.rememberedValue()
                    // Rebuilt under the same rule as kind 0, with kind 1 passed to the action.
                    if (keysChanged || onSignOut === Composer.Empty) {
                        onSignOut = LinkScreenAccountAction(context, account, nav, asking, 1)
                        composer.updateRememberedValue(onSignOut)
                    }
                    composer.endReplaceGroup()
                    BigButton(signOut, false, null, false, 0f, onSignOut as () -> Unit, composer, 0, 0b11110)
                    val cancel = stringResource(R.string.cancel, composer, 0)
                    composer.startReplaceGroup(1070293351)
                    var onCancel = composer.rememberedValue()
                    if (onCancel === Composer.Empty) {
                        onCancel = { asking.value = false }
                        composer.updateRememberedValue(onCancel)
                    }
                    composer.endReplaceGroup()
                    BigButton(cancel, true, null, false, 0f, onCancel as () -> Unit, composer, 196656, 28)
                }
                else -> {
                    val directions = stringResource(R.string.directions, composer, 0)
                    composer.startReplaceGroup(1558327720)
                    val detail = subject as Detail
                    // The directions callback captures detail and context, so a new Detail or
                    // Context rebuilds it.
                    val keysChanged = composer.changedInstance(detail) or composer.changedInstance(context)
                    var onDirections = composer.rememberedValue()
                    if (keysChanged || onDirections === Composer.Empty) {
                        // Closes the sheet first, then targets the place address, falling back to
                        // its title when the address is null.
                        onDirections = {
                            asking.value = false
                            val address = detail.place?.address ?: detail.place?.title
                            runCatching {
                                // Any exception from starting the activity, such as no installed
                                // app handling the navigation URI, is caught and dropped, so the
                                // tap just closes the sheet.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(address)))
                                )
                            }
                        }
                        composer.updateRememberedValue(onDirections)
                    }
                    composer.endReplaceGroup()
                    BigButton(directions, false, null, false, 0f, onDirections as () -> Unit, composer, 0, 0b11110)
                    val copy = stringResource(R.string.copy_address, composer, 0)
                    composer.startReplaceGroup(1558331086)
                    // Separate keys for the copy callback, checked in their own order so its slots
                    // stay apart from those of the directions callback.
                    val copyKeysChanged = composer.changedInstance(context) or composer.changedInstance(detail)
                    var onCopy = composer.rememberedValue()
                    if (copyKeysChanged || onCopy === Composer.Empty) {
                        // Sets the system clipboard to a plain-text clip with no label, holding
                        // the same address-or-title text that directions uses.
                        onCopy = {
                            asking.value = false
                            (context.getSystemService("clipboard") as ClipboardManager)
                                .setPrimaryClip(ClipData.newPlainText(null, detail.place?.address ?: detail.place?.title))
                        }
                        composer.updateRememberedValue(onCopy)
                    }
                    composer.endReplaceGroup()
                    BigButton(copy, false, null, false, 0f, onCopy as () -> Unit, composer, 0, 0b11110)
                    val cancel = stringResource(R.string.cancel, composer, 0)
                    composer.startReplaceGroup(1558335866)
                    var onCancel = composer.rememberedValue()
                    if (onCancel === Composer.Empty) {
                        // Like the account branches, Cancel here only clears asking and runs no
                        // other action.
                        onCancel = { asking.value = false }
                        composer.updateRememberedValue(onCancel)
                    }
                    composer.endReplaceGroup()
                    BigButton(cancel, true, null, false, 0f, onCancel as () -> Unit, composer, 196656, 28)
                }
            }
        } else {
            // Skipping keeps the cached callbacks and the buttons from the last composition
            // unchanged.
            composer.skipToGroupEnd()
        }
    }
}
