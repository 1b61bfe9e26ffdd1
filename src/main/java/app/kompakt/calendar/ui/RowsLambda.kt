/*
 * Builds one-argument callbacks for the calendar screens, choosing the behaviour by classId and
 * casting the captured first, second and third values to whatever that case needs. The two short
 * overloads reorder their arguments into this form, fixing classId at 6 for a clickable day's
 * semantics and 9 for a text field's change handler. Other cases fill accessibility actions, page
 * the month grid, emit rows into PagedScope or LazyListScope, switch a draft between all-day and
 * timed, and track row layout. Every case returns Unit, and a cast fails if the captured values do
 * not match the case.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.input.TextFieldValue

import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Draft
import app.kompakt.calendar.store.Settings

import java.time.LocalDate
import java.time.YearMonth
import java.util.ArrayList
import java.util.HashMap

/**
 * sentence becomes first, day second and onClick third, matching case 6.
 */
fun RowsLambda(sentence: String, onClick: Function1<Any?, Any?>?, day: LocalDate): Function1<Any?, Any?> {
    return RowsLambda(sentence, day, onClick, 6)
}

/**
 * field becomes first, text second and onChange third, matching the final else case.
 */
fun RowsLambda(onChange: Function1<Any?, Any?>, field: MutableState<TextFieldValue>, text: MutableState<String>): Function1<Any?, Any?> {
    return RowsLambda(field, text, onChange, 9)
}

fun RowsLambda(first: Any?, second: Any?, third: Any?, classId: Int): Function1<Any?, Any?> {
    return object : Function1<Any?, Any?> {
        override fun invoke(p1: Any?): Any? {
            when (classId) {
                0 -> {
                    // Offers two custom accessibility actions labelled by first and second; both
                    // are built from the same third callback, told apart only by index 0 and 1.
                    val config = p1 as SemanticsConfiguration
                    val onAction = third as Function1<Any?, Any?>
                    val firstLambda = RowsLambda(0, onAction)
                    val firstAction = CustomAccessibilityAction(first as String, firstLambda)
                    val secondLambda = RowsLambda(1, onAction)
                    val secondAction = CustomAccessibilityAction(second as String, secondLambda)
                    config.customActions = listOf(firstAction, secondAction)
                }
                1 -> {
                    // Page the month grid by the given number of months
                    val delta = (p1 as Int).toLong()
                    // The shown month is first, and delta may be negative. If paging lands on
                    // today's month, the selected day becomes today itself; otherwise it becomes
                    // the first day of the new month, so returning to the current month restores
                    // today.
                    val next = (first as YearMonth).plusMonths(delta)
                    val today = third as LocalDate
                    val nav = second as Nav
                    nav.day = if (next != YearMonth.from(today)) next.atDay(1) else today
                }
                2 -> {
                    val paged = p1 as PagedScope
                    val cals = first as List<Cal>
                    // A header is emitted only when the account differs from the previous
                    // calendar's, so one account gets a single header only if its calendars sit
                    // next to each other in the list.
                    var lastAccount: String? = null
                    for (cal in cals) {
                        val ours = cal.ours
                        var account = cal.account
                        if (!ours) {
                            // Calendars that are not ours are grouped by account plus keeper,
                            // joined by a middle dot.
                            account = account + " \u00b7 " + cal.keeper
                        }
                        // One header per account group
                        if (account != lastAccount) {
                            val header = `AboutKt$AboutScreen$1$1$1$1`(account, 2)
                            // Header keys are the account prefixed with h, while row keys are the
                            // calendar id.
                            paged.item("h" + account, false, ComposableLambdaImpl(1834764373, header, true))
                            lastAccount = account
                        }
                        val editing = second as Editing
                        val nav = third as Nav
                        val row = `LinkScreensKt$linkRows$1`(cal, editing, nav, 4)
                        paged.item(cal.id, false, ComposableLambdaImpl(1709068410, row, true))
                    }
                    // An empty list still shows one placeholder item keyed none.
                    if (cals.isEmpty()) {
                        paged.item("none", false, `ComposableSingletons$EditScreensKt`.lambda_2)
                    }
                }
                3 -> {
                    val isAllDay = p1 as Boolean
                    val draft = first as Draft
                    // Only the date of the current start is kept, and both branches rebuild start
                    // and end from it.
                    val day = draft.start.toLocalDate()
                    val editing = second as Editing
                    val settings = third as MutableState<Settings>
                    var reminders = draft.reminders
                    val next: Draft
                    // All-day runs from midnight of that day to midnight of the next; the timed
                    // branch falls back to 9:00 until 10:00 on the same day.
                    if (isAllDay) {
                        val nextStart = day.atStartOfDay()
                        val nextEnd = day.plusDays(1L).atStartOfDay()
                        // Reminders are replaced with the defaults for the new mode from the
                        // current settings unless the reminder field is locked; when it is locked,
                        // the draft's own reminders are kept.
                        if (!editing.locked(Field.Reminder)) {
                            reminders = FileImport.reminders(null, true, settings.value)
                        }
                        next = draft.copy(start = nextStart, end = nextEnd, allDay = true, reminders = reminders)
                    } else {
                        val nextStart = day.atTime(9, 0)
                        val nextEnd = day.atTime(10, 0)
                        if (!editing.locked(Field.Reminder)) {
                            reminders = FileImport.reminders(null, false, settings.value)
                        }
                        next = draft.copy(start = nextStart, end = nextEnd, allDay = false, reminders = reminders)
                    }
                    editing.draft = next
                    editing.lock(Field.When)
                }
                4 -> {
                    val scope = p1 as LazyListScope
                    // Forwards a single item, with first as the key, second as the content type
                    // and third as the content.
                    scope.item(first, second, third as ComposableLambdaImpl)
                }
                5 -> {
                    // Record each row's top and height; count a change when they move
                    val coords = p1 as LayoutCoordinates
                    val parent = coords.parentLayoutCoordinates
                    // Position is measured against the parent layout; a row with no parent is
                    // treated as sitting at the top.
                    val position = parent?.localPositionOf(coords, Offset.Zero) ?: Offset.Zero
                    val top = position.y.toInt()
                    val height = coords.size.height
                    val range = Pair(top, height)
                    val seen = first as HashMap<Any?, Any?>
                    val row = second as PagedScope.Row
                    // put returns the previous pair, so a row seen for the first time also counts.
                    // A row moving from (0, 40) to (40, 40) bumps the counter, while an unchanged
                    // (40, 40) does not.
                    if (seen.put(row.key, range) != range) {
                        val counter = third as ParcelableSnapshotMutableIntState
                        counter.intValue = counter.intValue + 1
                    }
                }
                6 -> {
                    val config = p1 as SemanticsConfiguration
                    val text = first as String
                    config.contentDescription = text
                    // Without a click action, the day keeps only its description. With one, it is
                    // announced as a button whose unlabelled click action is built by
                    // OnClickLambda from the callback and the day.
                    val action = third as Function1<Any?, Any?>?
                    if (action != null) {
                        config.role = Role.Button
                        val event = second as LocalDate
                        val label = OnClickLambda(action, event, 2)
                        config.set(SemanticsActions.OnClick, AccessibilityAction(null, label))
                    }
                }
                7 -> {
                    val paged = p1 as PagedScope
                    for (pair in first as ArrayList<Pair<Any?, Any?>>) {
                        // Each pair holds a number, which also serves as the item key, and a
                        // label.
                        val number = (pair.first as Number).toInt()
                        val label = pair.second as String
                        val nav = second as Nav
                        val state = third as MutableState<Any?>
                        val row = `MoreKt$BirthdaysScreen$1$2$1$2`(label, number, nav, state)
                        paged.item(number, false, ComposableLambdaImpl(687650848, row, true))
                    }
                }
                8 -> {
                    val scope = p1 as LazyListScope
                    val state = second as MutableState<Any?>
                    val nav = first as Nav
                    val here = `EditScreensKt$EditScreen$4$3`(nav, state, 1)
                    // A fixed item keyed here comes first. It is followed by one item per town,
                    // keyed through SemanticsLambda(4) as town plus index.
                    scope.item("here", null, ComposableLambdaImpl(446924809, here, true))
                    val towns = third as MutableState<List<*>>
                    val size = towns.value.size
                    val townRow = `SettingsScreensKt$HomeAreaScreen$2$3$1$3`(towns, nav)
                    scope.items(size, SemanticsLambda(4), itemContent = ComposableLambdaImpl(1438239520, townRow, true))
                }
                else -> {
                    val value = p1 as TextFieldValue
                    (first as MutableState<TextFieldValue>).value = value
                    val state = second as MutableState<String>
                    // same is computed before state is overwritten, so onChange fires only when
                    // the text changed. A selection-only or cursor change updates field but leaves
                    // state and onChange alone.
                    val same = state.value == value.annotatedString.text
                    val text = value.annotatedString.text
                    state.value = text
                    if (!same) {
                        (third as Function1<Any?, Any?>).invoke(text)
                    }
                }
            }
            return Unit
        }
    }
}
