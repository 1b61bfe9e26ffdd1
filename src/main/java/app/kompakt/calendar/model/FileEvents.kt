/*
 * Pairs a list of resources with a capped flag.
 */
package app.kompakt.calendar.model

class FileEvents(val events: List<Resource>, val capped: Boolean)
