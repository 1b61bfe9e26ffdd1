/*
 * Groups many small one-argument callbacks in one class, choosing the behaviour by id and reading
 * its data from target. Depending on the id, target is a callback, a zone, a regex reader, a base
 * URL, a boolean matrix, a list, a day, an account kind or a place. Every branch casts both value
 * and target without checking, so a caller must pair each id with the matching types or get a
 * ClassCastException.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription

import app.kompakt.calendar.model.EventMap
import app.kompakt.calendar.model.Phrases
import app.kompakt.calendar.store.Cal
import app.kompakt.calendar.store.Detail
import app.kompakt.calendar.store.Place
import app.kompakt.calendar.store.Settings
import app.kompakt.calendar.sync.Accounts

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

import kotlin.math.floor
import kotlin.math.min

import okhttp3.HttpUrl

class RowsLambda1(val id: Int, val target: Any?) : (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (id) {
            0 -> {
                // Only the focused flag reaches the Boolean callback held in target.
                val focused = (value as FocusState).isFocused
                (target as (Boolean) -> Any?).invoke(focused)
                return Unit
            }
            1 -> {
                // value is epoch milliseconds, and target is the zone in which the wall-clock time
                // is built before EventMap.LOCAL formats it.
                val time = LocalDateTime.ofInstant(Instant.ofEpochMilli(value as Long), target as ZoneId)
                return EventMap.LOCAL.format(time)
            }
            2 -> return (target as Phrases.Rx).read(value as MatchResult)
            3 -> {
                // Ranks calendars: 0 for ours, 1 for one that is neither ours nor local, and 2 for
                // a local one that is not ours.
                val cal = value as Cal
                return if (!cal.ours) {
                    if (cal.local) 2 else 1
                } else {
                    0
                }
            }
            4 -> {
                // resolve returns null when the reference cannot be resolved, and the !! turns
                // that into an exception; only the encoded path is kept, so the host and query
                // never reach the href.
                val url = (target as HttpUrl).resolve(value as String)!!
                // The & must be escaped first. Otherwise the &lt; and &gt; produced next would be
                // escaped a second time.
                return "<d:href>" +
                    url.encodedPath.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") +
                    "</d:href>"
            }
            5 -> {
                val drawScope = value as DrawScope
                val modules = target as Array<BooleanArray>
                val length = modules.size
                val shortSide = min(drawScope.size.width, drawScope.size.height)
                // Two modules of quiet zone on every side.
                val cells = (length + 4).toFloat()
                // Flooring gives every module the same whole number of pixels, and the minimum of
                // 1 makes a too-small canvas overflow instead of drawing nothing. Example: a
                // 21-module matrix on 300x200 gives 25 cells of floor(200 / 25) = 8px, so the
                // square is 200px.
                val cell = floor(shortSide / cells).coerceAtLeast(1.0f)
                val side = cells * cell
                // Centres the square on whole-pixel offsets; in the 300x200 example left is 50 and
                // top is 0.
                val left = floor((drawScope.size.width - side) / 2)
                val top = floor((drawScope.size.height - side) / 2)
                // The white square also fills the quiet zone, so the dark modules have a light
                // border whatever the background is.
                drawScope.drawRect(Color.White, Offset(left, top), Size(side, side))
                for (row in 0 until length) {
                    for (column in 0 until length) {
                        if (modules[row][column]) {
                            // The +2 on row and column moves each module past the two cells of
                            // quiet zone.
                            drawScope.drawRect(
                                Color.Black,
                                Offset((column + 2) * cell + left, (row + 2) * cell + top),
                                Size(cell, cell)
                            )
                        }
                    }
                }
                return Unit
            }
            6 -> return Doc.reminderWords(value as Int, (target as Detail).allDay)
            7 -> {
                val index = value as Int
                // The list is indexed directly, so an out-of-range index throws.
                return (target as ArrayList<*>)[index]
            }
            // Layout changes need no handling here.
            8 -> return Unit
            9 -> {
                val lazyListScope = value as LazyListScope
                // The stored emitters run in list order against the same scope, so their items
                // appear in the order they were added.
                for (emit in (target as PageItems).emit as ArrayList<(LazyListScope) -> Any?>) {
                    emit(lazyListScope)
                }
                return Unit
            }
            10 -> {
                (value as SemanticsConfiguration).contentDescription =
                    (target as DayOfWeek).getDisplayName(TextStyle.FULL, Locale.getDefault())
                return Unit
            }
            11 -> {
                val pagedScope = value as PagedScope
                // Chooses by ordinal, so reordering the Accounts.Kind constants changes which item
                // set each kind gets; kinds 0 and 1 get an item keyed h plus numbered items, and
                // kinds 2 and 3 share a single item.
                when ((target as Accounts.Kind).ordinal) {
                    0 -> {
                        pagedScope.item("h", false, `ComposableSingletons$SettingsScreensKt`.lambda_3)
                        pagedScope.item("1", false, `ComposableSingletons$SettingsScreensKt`.lambda_4)
                        pagedScope.item("2", false, `ComposableSingletons$SettingsScreensKt`.lambda_5)
                        pagedScope.item("3", false, `ComposableSingletons$SettingsScreensKt`.lambda_6)
                    }
                    1 -> {
                        pagedScope.item("h", false, `ComposableSingletons$SettingsScreensKt`.lambda_7)
                        pagedScope.item("1", false, `ComposableSingletons$SettingsScreensKt`.lambda_8)
                        pagedScope.item("2", false, `ComposableSingletons$SettingsScreensKt`.lambda_9)
                        pagedScope.item("3", false, `ComposableSingletons$SettingsScreensKt`.lambda_10)
                        pagedScope.item("4", false, `ComposableSingletons$SettingsScreensKt`.lambda_11)
                    }
                    2, 3 -> pagedScope.item("1", false, `ComposableSingletons$SettingsScreensKt`.lambda_12)
                    else -> throw NoWhenBranchMatchedException()
                }
                return Unit
            }
            else -> {
                // Copies the settings with the place's coordinates, and falls back to the address
                // as the name when the place name is empty or only whitespace.
                val settings = value as Settings
                val place = target as Place
                val name = place.name
                return settings.copy(
                    placeName = if (name.isBlank()) place.address else name,
                    lat = place.lat,
                    lon = place.lon
                )
            }
        }
    }
}
