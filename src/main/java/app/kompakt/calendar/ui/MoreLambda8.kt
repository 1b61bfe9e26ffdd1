/*
 * Collects the bodies of several unrelated UI callbacks into one function object and picks the
 * body by `id`: ids 0 to 6 each have their own branch, and every other id builds the calendar
 * list. Each branch gives the four `arg` slots its own meaning and casts them on use, so a caller
 * must pass exactly the types that branch expects or the cast throws. The single parameter is
 * likewise a yes/no result, typed text, a list scope or a semantics configuration, depending on
 * the branch. Every branch returns Unit.
 */
package app.kompakt.calendar.ui

import android.Manifest
import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Place
import app.kompakt.calendar.store.Settings
import app.kompakt.calendar.store.Source
import app.kompakt.calendar.sync.SyncStatus
import kotlinx.coroutines.CoroutineScope
import okio.Okio
import java.time.LocalDateTime

// Wraps an already compiled composable body as a tracked composable lambda.
@Suppress("UNCHECKED_CAST")
private fun <T> composable(key: Int, block: Any): T =
    composableLambdaInstance(key, true, block) as T

// Callbacks of several screens sharing one class; `id` selects which body runs.
internal class MoreLambda8(
    private val id: Int,
    private val arg0: Any?,
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: Any?,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        val it = p1
        when (id) {
          // Handles a yes/no result: true clears `pending`, updates the preferences and refreshes
          // birthdays with the scope and context in arg2 and arg3, while false stores the string
          // from arg0 into `pending` instead.
          0 -> { val ok = it as Boolean
            val pending = arg1 as MutableState<String>
            if (ok) {
                pending.value = ""
                Okio.getPrefs().update(`Doc$$ExternalSyntheticLambda0`(29))
                Doc.`BirthdaysScreen$refresh`(arg2 as CoroutineScope, arg3 as Context)
            } else {
                pending.value = arg0 as String
            }
          }
          // Rechecks calendar access; `granted` is true only when both read and write permissions
          // are held, so holding just one counts as missing.
          1 -> {
            val ctx = arg3 as Context
            val granted = arg1 as MutableState<Boolean>
            granted.value =
                ctx.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                    ctx.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
            // The activity may be null; then the safe call yields null, `!= true` holds, and the
            // flag is set whenever access is missing. Example: not granted and a null activity
            // give true.
            val activity = arg0 as Activity?
            // Set while access is missing and no rationale can be shown.
            (arg2 as MutableState<Boolean>).value =
                !granted.value &&
                    activity?.shouldShowRequestPermissionRationale(
                        Manifest.permission.READ_CALENDAR
                    ) != true
            // Okio.bump() runs only when both permissions are held.
            if (granted.value) Okio.bump()
          }
          // Reads the edited text against the current time, the settings in arg1 and the place
          // list in arg2.
          2 -> { val text = it as String
            val editing = arg0 as Editing
            val input = arg1 as State<Settings>
            val haunted = arg2 as List<Place>
            val focus = arg3 as FocusManager
            // A newline ends the input: it is read without it and the field loses focus.
            if (text.contains('\n')) {
                // Example: the text lunch followed by a newline is read as lunch, since the
                // newline becomes a space and trimEnd removes it.
                editing.read(
                    text.replace('\n', ' ').trimEnd(),
                    LocalDateTime.now(),
                    input.value,
                    haunted
                )
                focus.clearFocus()
            } else {
                editing.read(text, LocalDateTime.now(), input.value, haunted)
            }
          }
          3 -> { // Loaded places, then the typed text, then "none", and a map note when a place came from the map.
            val scope = it as LazyListScope
            val places = arg1 as MutableState<List<Place>>
            val editing = arg0 as Editing
            val nav = arg2 as Nav
            // One row per loaded place, read from the state at call time; an empty list adds no
            // rows.
            scope.items(
                places.value.size,
                `Doc$$ExternalSyntheticLambda0`(23),
                itemContent = composable(
                    -1037728093,
                    `EditScreensKt$PickPlaceScreen$2$3$1$2`(editing, nav, places)
                ),
            )
            val typed = arg3 as MutableState<String>
            // Blank text, including text of only spaces, adds no typed row.
            if (typed.value.isNotBlank()) {
                scope.item(
                    "typed",
                    null,
                    composable(909301685, `EditScreensKt$PickPlaceScreen$2$3$1$3`(editing, nav, typed))
                )
            }
            scope.item(
                "none",
                null,
                composable(920787546, `EditScreensKt$EditScreen$4$3`(editing, nav))
            )
            // The note row is added at most once, however many places have Source.Map.
            if (places.value.any { it.source == Source.Map }) {
                scope.item(
                    "osm",
                    null,
                    `ComposableSingletons$EditScreensKt`.lambda_3 as @Composable LazyItemScope.() -> Unit
                )
            }
          }
          // Builds the account page rows in a fixed order: address, status, the optional failure
          // reason, then remove.
          4 -> { val scope = it as PagedScope
            val account = arg2 as Account
            val ctx = arg3 as Context
            scope.item(
                "address",
                false,
                composable(-578238982, `LinkScreensKt$LinkScreen$3$1$2$1$1`(ctx, account, 0))
            )
            val status = arg0 as SyncStatus.Status?
            scope.item(
                "status",
                false,
                composable(-613930781, `LinkScreensKt$LinkScreen$3$1$2$1$2`(status, account, 0))
            )
            // The reason row needs a non-null status in the Failed state with a non-blank message;
            // a failure without text shows no row.
            if (status != null && status.state == SyncStatus.State.Failed && status.message.isNotBlank()) {
                scope.item(
                    "why",
                    false,
                    composable(1852090431, `LinkScreensKt$LinkScreen$3$1$2$1$3`(status, 0))
                )
            }
            val busy = arg1 as MutableState<Boolean>
            scope.item(
                "remove",
                false,
                composable(337901058, `LinkScreensKt$LinkScreen$3$1$2$1$4`(busy, 0))
            )
          }
          5 -> { // Turning birthdays on first asks for contacts access when it is missing.
            val wants = it as Boolean
            val ctx = arg3 as Context
            if (wants && ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                (arg0 as ManagedActivityResultLauncher<String, Boolean>).launch(
                    Manifest.permission.READ_CONTACTS
                )
                // Returns before touching `pending` or the preferences, so nothing is stored while
                // contacts access is being requested.
                return Unit
            }
            (arg1 as MutableState<String>).value = ""
            // Reached when birthdays are turned off or contacts access is already held; the choice
            // goes into the preferences update and birthdays are refreshed.
            Okio.getPrefs().update(`PartsKt$$ExternalSyntheticLambda10`(2, wants))
            Doc.`BirthdaysScreen$refresh`(arg2 as CoroutineScope, ctx)
          }
          // Replaces the custom accessibility actions with two: labels come from arg0 and arg1,
          // they run arg2 and arg3, and each reports true as handled.
          6 -> { val semantics = it as SemanticsConfiguration
              semantics[SemanticsActions.CustomActions] = listOf(
                  CustomAccessibilityAction(arg0 as String) { (arg2 as () -> Unit)(); true },
                  CustomAccessibilityAction(arg1 as String) { (arg3 as () -> Unit)(); true },
              )
          }
          else -> { val scope = it as PagedScope
            val cal = arg2 as Cal
            val nav = arg3 as Nav
            // The default row uses the Cal in arg2 and always comes first.
            scope.item(
                "default",
                false,
                composable(2120474601, `EditScreensKt$EditScreen$4$1$10$1$5`(cal, nav, 1))
            )
            // A header row is added whenever the account line changes.
            var last: String? = null
            for (calendar in arg0 as List<Cal>) {
                // Our calendars use the account alone, local ones a fixed label, and others the
                // account and keeper joined by a middle dot.
                val header = when {
                    calendar.ours -> calendar.account
                    calendar.local -> "Kestrel"
                    else -> calendar.account + " \u00b7 " + calendar.keeper
                }
                // Headers repeat only if equal accounts are not adjacent; example: accounts A, A,
                // B give header rows keyed hA and hB.
                if (header != last) {
                    scope.item(
                        "h$header",
                        false,
                        composable(-2004465588, `AboutKt$AboutScreen$1$1$1$1`(header, 3))
                    )
                    last = header
                }
                // Each calendar row is keyed by its id and shares the state in arg1.
                scope.item(
                    calendar.id,
                    false,
                    composable(
                        -1606073145,
                        `SettingsScreensKt$AccountScreen$3$1$2$1$4`(calendar, arg1 as MutableState<*>, 1)
                    )
                )
            }
          }
        }
        // All branches end here except the early return for a contacts request.
        return Unit
    }
}
