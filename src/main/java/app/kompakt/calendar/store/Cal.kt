package app.kompakt.calendar.store

import android.provider.CalendarContract
import app.kompakt.calendar.R
import app.kompakt.calendar.of
import java.util.Locale

/**
 * Unknown account types show their last dotted segment title-cased: "org.sample.mail" gives
 * "Mail".
 */
data class Cal(
    val id: Long,
    val name: String,
    val account: String,
    val type: String,
    val access: Int,
    val color: Int,
    /** The calendar's owner account; null when the provider gives none. */
    val owner: String?,
    val sync: Boolean,
) {
    /**
     * Contributor or any higher access level counts as writable; lower levels do not.
     */
    val writable: Boolean get() = access >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR

    /**
     * Exact, case-sensitive matches against the account type.
     */
    val local: Boolean get() = type == "LOCAL"
    val ours: Boolean get() = type == "app.kompakt.calendar"

    /** Display name of whoever keeps this calendar, derived from the account type. */
    val keeper: String
        get() = when (type) {
            "bitfire.at.davdroid.calralin", "com.google" -> "Google"
            "bitfire.at.davdroid", "at.bitfire.davdroid" -> "DAVx\u2075"
            "LOCAL" -> of(R.string.keeper_on_phone)
            "app.kompakt.calendar" -> "CompactCalendar"
            else -> type.substringAfterLast('.').replaceFirstChar { it.titlecase(Locale.ROOT) }
        }
}
