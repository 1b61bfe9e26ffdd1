/*
 * Implements a one-argument function whose behaviour is fixed by the integer passed at
 * construction. Each call casts its untyped argument to the type that case expects and returns a
 * result or Unit. The cases turn regex matches into time phrases through Phrases.hit, pull text
 * keys out of calendars, occurrences and attendees, mark semantics as headings or a polite live
 * region, and draw small icons on a DrawScope. Two further cases fill a PagedScope with link items
 * and return Settings with tourSeen set. An argument of the wrong type for the chosen id throws
 * ClassCastException.
 */
package app.kompakt.calendar.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp
import app.kompakt.calendar.R
import app.kompakt.calendar.model.Kind
import app.kompakt.calendar.model.Phrases
import app.kompakt.calendar.model.Zones

/**
 * Single-argument lambdas used across several screens; [classId] picks which one runs.
 */
class DocLambda(val classId: Int) : (Any?) -> Any? {
    /**
     * The parameter is named time in every case, but its real type depends on classId. Any id not
     * listed, including negatives and ids above 28, reaches the final branch, which returns a copy
     * of a Settings with tourSeen set to true.
     */
    override fun invoke(time: Any?): Any? {
        return when (classId) {
            0 -> {
                (time as String).trim()
            }

            1 -> {
                val m = time as MatchResult

                // Only an hour from 1 to 12 is accepted; 0 or 13 gives null, so no hit is
                // returned. A first group of "7" builds a clock from hour 7 with the other fields
                // fixed.
                return m.groupValues[1].toInt().takeIf { it in 1..12 }?.let {
                    Phrases.hit(
                        m,
                        Kind.Time,
                        56,
                        Phrases.AtClock(Phrases.Clock(it, 0, null, false), true)
                    )
                }
            }

            2 -> {
                val m = time as MatchResult
                // The number passed to Phrases.hit differs by case: 56 for a bare hour, 40 here,
                // and 60 for a duration.
                return Phrases.hit(m, Kind.Time, 40, Phrases.Part(m.groupValues[1]))
            }

            3 -> {
                val m = time as MatchResult
                // When the first group is not a number, the case returns null without making a
                // hit.
                val n = Phrases.num(m.groupValues[1]) ?: return null
                // A non-empty third group adds a half, so "2" with that group gives 2.5.
                var value = n + if (m.groupValues[3].isNotEmpty()) 0.5 else 0.0
                val unit = m.groupValues[2]
                val minutes =
                    if ((unit.startsWith("h") || (unit.startsWith("m") && !unit.startsWith("mo"))))
                        Phrases.minutesOf(value, unit)
                    else null
                // Days are truncated. For example, 1.5 weeks gives (1.5 * 7).toInt() = 10, and a
                // month counts as 30 days. A unit that matches no branch still yields a hit, with
                // both minutes and days null.
                val days = when {
                    unit.startsWith("d") -> value.toInt()
                    unit.startsWith("w") -> (value * 7).toInt()
                    unit.startsWith("mo") -> (value * 30).toInt()
                    else -> null
                }
                return Phrases.hit(
                    m, Kind.Time, 60,
                    Phrases.Lasting(minutes, days, unit, value)
                )
            }

            // The !! throws if Zones.DAY has no entry for that day.
            4 -> Zones.DAY[time as java.time.DayOfWeek]!!
            // Lowercased, so keys built from the account and name ignore case.
            5 -> (time as app.kompakt.calendar.store.Cal).account.lowercase()
            6 -> (time as app.kompakt.calendar.store.Cal).name.lowercase()
            7 -> (time as java.time.YearMonth).toString()
            8 -> ((time as app.kompakt.calendar.store.Occurrence).key)
            9 -> (time as SemanticsPropertyReceiver).heading()
            10 -> ((time as app.kompakt.calendar.store.Occurrence).key)
            11 -> (time as SemanticsPropertyReceiver).heading()
            12 -> {
                (time as SemanticsPropertyReceiver).liveRegion = LiveRegionMode.Polite
            }
            13 -> (time as SemanticsPropertyReceiver).heading()
            14 -> (time as SemanticsPropertyReceiver).heading()
            15 -> {
                val scope = time as DrawScope
                // a chevron pointing right
                val s = with(scope) { 1.6.dp.toPx() }
                // The stroke width is also the inset, so the round caps stay inside the bounds.
                // The two strokes meet at the right edge, half way down.
                scope.drawLine(
                    Color.Black,
                    Offset(s, s),
                    Offset(scope.size.width - s, scope.size.height / 2f),
                    s, StrokeCap.Round
                )
                scope.drawLine(
                    Color.Black,
                    Offset(scope.size.width - s, scope.size.height / 2f),
                    Offset(s, scope.size.height - s),
                    s, StrokeCap.Round
                )
            }

            16 -> {
                // A thin dashed rule.
                val scope = time as DrawScope
                // Drawing at y = 0.5 centres the 1px line on the top pixel row. The dashes run 3px
                // on and 2px off.
                scope.drawLine(
                    Color.Black, Offset(0f, 0.5f), Offset(scope.size.width, 0.5f),
                    1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 2f), 0f)
                )
            }

            17 -> {
                // A magnifier: a ring with a short handle.
                val scope = time as DrawScope
                val s = with(scope) { 2.dp.toPx() }
                // On a 24px-wide area the ring radius is 8.64px. Its centre sits at s + r, so the
                // ring clears the top-left corner by the stroke width.
                val r = scope.size.width * 0.36f
                scope.drawCircle(Color.Black, r, Offset(s + r, s + r), style = Stroke(s))
                // The handle starts 0.75r past the centre on each axis, about 1.06r away
                // diagonally, which is just outside the ring.
                scope.drawLine(
                    Color.Black, Offset(s + r * 1.75f, s + r * 1.75f),
                    Offset(scope.size.width - s / 2f, scope.size.height - s / 2f), s, StrokeCap.Round
                )
            }

            18 -> {
                // A check.
                val scope = time as DrawScope
                val s = with(scope) { 2.25.dp.toPx() }
                // Points are fractions of the size, so the check scales with the box. It is drawn
                // in white.
                val path = Path().apply {
                    moveTo(scope.size.width * 0.2f, scope.size.height * 0.57f)
                    lineTo(scope.size.width * 0.42f, scope.size.height * 0.74f)
                    lineTo(scope.size.width * 0.76f, scope.size.height * 0.24f)
                }
                scope.drawPath(
                    path, Color.White,
                    style = Stroke(s, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }

            19 -> {
                // close: an x
                val scope = time as DrawScope
                val stroke = with(scope) { 2.25.dp.toPx() }
                // Both ends are inset by the stroke width so the square caps stay inside the
                // bounds.
                val end = scope.size.width - stroke
                val bottom = scope.size.height - stroke
                scope.drawLine(Color.Black, Offset(stroke, stroke), Offset(end, bottom), stroke, StrokeCap.Square)
                scope.drawLine(Color.Black, Offset(end, stroke), Offset(stroke, bottom), stroke, StrokeCap.Square)
            }

            20 -> {
                // A back arrow.
                val scope = time as DrawScope
                val stroke = with(scope) { 2.25.dp.toPx() }
                // Half the height is also the horizontal reach of the two head strokes, so the
                // head is as long as half the height.
                val center = scope.size.height / 2f
                scope.drawLine(
                    Color.Black, Offset(stroke / 2f, center), Offset(scope.size.width, center), stroke,
                    StrokeCap.Square
                )
                scope.drawLine(
                    Color.Black, Offset(stroke / 2f, center), Offset(center, stroke / 2f), stroke,
                    StrokeCap.Square
                )
                scope.drawLine(
                    Color.Black, Offset(stroke / 2f, center),
                    Offset(center, scope.size.height - stroke / 2f), stroke, StrokeCap.Square
                )
            }

            21 -> {
                // sliders
                val scope = time as DrawScope
                val w = scope.size.width
                // All sizes scale with the width rather than with dp. The y positions also use the
                // width, so the rows fall at those fractions of the height only when the area is
                // square.
                val stroke = 0.085f * w
                val knob = 0.1f * w
                listOf(0.24f to 0.64f, 0.5f to 0.36f, 0.76f to 0.6f).forEach { (rowFrac, knobFrac) ->
                    val y = rowFrac * w
                    scope.drawLine(Color.Black, Offset(w * 0.12f, y), Offset(w * 0.88f, y), stroke, StrokeCap.Round)
                    // The white fill hides the track under the knob before the black ring is drawn
                    // over it.
                    scope.drawCircle(Color.White, knob, Offset(knobFrac * w, y))
                    scope.drawCircle(Color.Black, knob, Offset(knobFrac * w, y), style = Stroke(stroke))
                }
            }

            22 -> {
                // add: a plus.
                val scope = time as DrawScope
                val s = with(scope) { 2.dp.toPx() }
                // The lines span the full width and height with no inset, using the default cap.
                scope.drawLine(
                    Color.White, Offset(scope.size.width / 2f, 0f),
                    Offset(scope.size.width / 2f, scope.size.height), s
                )
                scope.drawLine(
                    Color.White, Offset(0f, scope.size.height / 2f),
                    Offset(scope.size.width, scope.size.height / 2f), s
                )
            }

            // For example, 3 gives "place3".
            23 -> "place" + (time as Int)
            24 -> (time as SemanticsPropertyReceiver).heading()
            // Returns Unit whatever the argument is.
            25 -> Unit
            // A blank name falls back to the email address.
            26 -> (time as app.kompakt.calendar.store.Attendee).let { it.name.ifBlank { it.email } }
            // With a name, the result reads as name <email>; otherwise it is just the email
            // address.
            27 -> (time as app.kompakt.calendar.store.Attendee).let {
                if (it.name.isNotBlank()) "${it.name} <${it.email}>" else it.email
            }

            28 -> {
                val item = time as app.kompakt.calendar.ui.PagedScope
                // Items are added in the order listed. Only the first item, keyed "h", passes
                // true.
                item.item("h", true) { L.Link(R.string.tour_link_h, null) }
                // This link is the only one that passes a fourth string resource.
                item.item("google", false) {
                    L.Link(
                        R.string.q_google_h, R.string.q_google_b, null, R.string.q_google_path
                    )
                }
                item.item("icloud", false) {
                    L.Link(R.string.q_applecal_h, R.string.q_applecal_b, null)
                }
                item.item("proton", false) { L.Link(R.string.q_protoncal_h, R.string.q_protoncal_b, null) }
                item.item("outlook", false) {
                    L.Link(R.string.q_outlook_h, R.string.q_outlook_b, null)
                }
            }

            else -> (time as app.kompakt.calendar.store.Settings).copy(tourSeen = true)
        }
    }

}
