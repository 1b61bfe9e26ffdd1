/*
 * Builds the rows of a PagedLazyColumn for two agenda views chosen by classId. With 0 the list
 * holds pairs of a date and its events. Each date adds one item keyed "d" plus the date, built by
 * UpcomingScreenItem from that date's whole event list, followed by one item per event after the
 * first. With any other id the list holds one day's events, and each event becomes its own item.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.window.`AndroidPopup_androidKt$Popup$4$1`
import java.time.LocalDate

// Fills a paged agenda list: classId 0 lists upcoming days with their events, any other id lists the events of one day.
internal class CalendarScreensLambda7(
    private val list: List<Any?>,
    private val date: LocalDate,
    private val h24: Boolean,
    private val timeColumn: Float,
    private val nav: Nav,
    private val classId: Int,
) : (LazyListScope) -> Unit {
    override fun invoke(`$this$PagedLazyColumn`: LazyListScope) {
        when (classId) {
            0 -> {
                for (pair in list as List<Pair<LocalDate, List<Any?>>>) {
                    val day = pair.first
                    val events = pair.second
                    // Keys must be unique within a lazy list, so each date may appear only once
                    // among the pairs.
                    val key = "d$day"
                    val lambda = ComposableLambdaImpl(
                        -301150637,
                        UpcomingScreenItem(timeColumn, nav, day, date, events, h24),
                        true,
                    )
                    `$this$PagedLazyColumn`.item(key, null, lambda)
                    // Only the events after the first get their own items. For example, 3 events
                    // give the day item plus 2 more, and an empty event list adds none because
                    // dropping from an empty list leaves it empty.
                    val rest = events.drop(1)
                    val keyOf = WhatsNew65(1, day)
                    val size = rest.size
                    val lambda1 = `AndroidPopup_androidKt$Popup$4$1`(
                        7,
                        keyOf,
                        rest,
                    )
                    `$this$PagedLazyColumn`.items(
                        size,
                        lambda1,
                        WeekItems3(4, rest),
                        ComposableLambdaImpl(-632812321, WeekItems4(rest, day, h24, timeColumn, nav, 2), true),
                    )
                }
                // The "empty" note shows only when there is exactly one day and that day has no
                // events; an empty list or several days never show it.
                if (list.size == 1) {
                    val first = list.first() as Pair<*, *>
                    if ((first.second as List<*>).isEmpty()) {
                        `$this$PagedLazyColumn`.item(
                            "empty",
                            null,
                            `ComposableSingletons$CalendarScreensKt`.lambda_4,
                        )
                    }
                }
            }
            else -> {
                // An empty day shows only the "none" item, because the items call below then has a
                // count of 0.
                if (list.isEmpty()) {
                    `$this$PagedLazyColumn`.item(
                        "none",
                        null,
                        `ComposableSingletons$CalendarScreensKt`.lambda_2,
                    )
                }
                val keyOf = DocLambda0(10)
                val size = list.size
                val lambda1 = `AndroidPopup_androidKt$Popup$4$1`(
                    4,
                    keyOf,
                    list,
                )
                `$this$PagedLazyColumn`.items(
                    size,
                    lambda1,
                    WeekItems3(1, list),
                    ComposableLambdaImpl(-632812321, WeekItems4(list, date, h24, timeColumn, nav, 1), true),
                )
            }
        }
    }
}
