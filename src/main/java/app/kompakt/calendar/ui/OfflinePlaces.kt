package app.kompakt.calendar.ui

import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.store.Place
import app.kompakt.calendar.store.Places
import app.kompakt.calendar.store.Source

/** Towns that ship with the app (assets/places.csv: town, region, country, latitude, longitude). */
object OfflinePlaces {
    /** The towns whose name starts with [query], at most 20; null when the file can't be read. */
    fun lookup(query: String): List<Place>? = runCatching {
        val words = Places.normal(query)
        CalendarApp.instance.assets.open("places.csv").bufferedReader().useLines { lines ->
            lines.filter { !it.startsWith("#") }.map { it.split(',') }
                .filter { Places.normal(it[0]).startsWith(words) }
                .map { (town, region, country, lat, lon) ->
                    Place(town, "", Source.Map, lat.toDouble(), lon.toDouble(), region = listOf(region, country).filter { it.isNotBlank() }.joinToString(", "))
                }
                .take(20).toList()
        }
    }.getOrNull()
}
