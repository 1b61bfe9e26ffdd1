/*
 * Declares one data record: an id, nullable etag and modified strings, and listedAt.
 */
package app.kompakt.calendar.sync

internal object LinkSync {

    data class Cal(val id: Long, val etag: String?, val modified: String?, val listedAt: Long)

}
