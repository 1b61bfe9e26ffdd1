package app.kompakt.calendar.store

import app.kompakt.calendar.R
import app.kompakt.calendar.Strings
import app.kompakt.calendar.resources
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object Places {
    /**
     * Access order (the `true`) makes this an LRU map: even a `get` reorders entries, so reads
     * must hold the lock too. It keeps at most 40 keys and evicts the least recently used.
     */
    val cache = object : LinkedHashMap<String, List<Place>>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, List<Place>>?) = size > 40
    }

    /** A shared [OkHttpClient]: each client owns its own connection pool and dispatcher threads. */
    private val http by lazy { OkHttpClient.Builder().callTimeout(5, TimeUnit.SECONDS).build() }

    /** US state and Canadian province abbreviations, keyed by lowercase name. */
    val STATES = mapOf(
        "alabama" to "AL", "alaska" to "AK", "arizona" to "AZ", "arkansas" to "AR",
        "california" to "CA", "colorado" to "CO", "connecticut" to "CT", "delaware" to "DE",
        "florida" to "FL", "georgia" to "GA", "hawaii" to "HI", "idaho" to "ID",
        "illinois" to "IL", "indiana" to "IN", "iowa" to "IA", "kansas" to "KS",
        "kentucky" to "KY", "louisiana" to "LA", "maine" to "ME", "maryland" to "MD",
        "massachusetts" to "MA", "michigan" to "MI", "minnesota" to "MN", "mississippi" to "MS",
        "missouri" to "MO", "montana" to "MT", "nebraska" to "NE", "nevada" to "NV",
        "new hampshire" to "NH", "new jersey" to "NJ", "new mexico" to "NM", "new york" to "NY",
        "north carolina" to "NC", "north dakota" to "ND", "ohio" to "OH", "oklahoma" to "OK",
        "oregon" to "OR", "pennsylvania" to "PA", "rhode island" to "RI", "south carolina" to "SC",
        "south dakota" to "SD", "tennessee" to "TN", "texas" to "TX", "utah" to "UT",
        "vermont" to "VT", "virginia" to "VA", "washington" to "WA", "west virginia" to "WV",
        "wisconsin" to "WI", "wyoming" to "WY", "district of columbia" to "DC",
        "ontario" to "ON", "quebec" to "QC", "british columbia" to "BC", "alberta" to "AB",
        "manitoba" to "MB", "saskatchewan" to "SK", "nova scotia" to "NS",
        "new brunswick" to "NB",
    )

    /** A string resource, falling back to the built-in English strings when no resources are loaded. */
    private fun string(id: Int, vararg args: Any): String {
        val res = resources
        // An id with no English string formats an empty string.
        if (res == null) return Strings.English.format(Strings.English.strings[Strings.English.names[id]] ?: "", *args)
        return if (args.isEmpty()) res.getString(id) else res.getString(id, *args)
    }

    /** Miles in US, GB, LR and MM; metres or kilometres elsewhere. */
    fun far(metres: Double, locale: Locale = Locale.getDefault()): String {
        val imperial = locale.country in setOf("US", "GB", "LR", "MM")
        return if (imperial) {
            val mi = metres / 1609.344
            // 0.1 mi is about 161 m.
            if (mi < 0.1) string(R.string.distance_nearby)
            else string(R.string.distance_miles, if (mi < 10) String.format(Locale.US, "%.1f", mi) else mi.toInt().toString())
        } else {
            // Rounds up to the next multiple of 50 that is above the distance: 120 gives 150, 100
            // gives 150, 0 gives 50.
            if (metres < 950) string(R.string.distance_metres, ((metres / 50).toInt() * 50 + 50).toString())
            else string(R.string.distance_km, if (metres < 10000) String.format(Locale.US, "%.1f", metres / 1000) else (metres / 1000).toInt().toString())
        }
    }

    /** Letters and digits only, lowercased — the form two spellings of one place agree on. */
    fun normal(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    /** Makes a blocking HTTP request; call it off the main thread. */
    fun search(words: String, near: Near?, locale: Locale = Locale.getDefault(), nation: Boolean = false): List<Place> {
        val q = words.trim()
        // Too-short queries return without a request and are not cached.
        if (q.length < 2) return emptyList()
        // The point is rounded to a hundredth of a degree so nearby lookups share a cache entry.
        val rounded = near?.run { Near(Math.rint(lat * 100) / 100, Math.rint(lon * 100) / 100) }
        // `nation` is part of the key because it changes the limit, the filter and the cap.
        val key = "$q|${rounded?.lat}|${rounded?.lon}|$nation"
        synchronized(cache) { cache[key] }
            ?.let { return it }
        // Ask both with and without apostrophes and keep what either gives.
        val bare = q.replace("'", "").replace("\u2019", "")
        // Without an apostrophe both forms are equal, so only one request is made.
        val tries = listOf(q, bare).distinct()
        val found = LinkedHashMap<String, Place>()   // keyed by OSM type and id
        for (ask in tries) {
            // The system property "places.url" points the search elsewhere, as at the stand-in
            // server of a run here (stubs/places).
            val url = System.getProperty("places.url", "https://photon.komoot.io/api/").toHttpUrl().newBuilder()
                .addQueryParameter("q", ask)
                .addQueryParameter("limit", if (nation) "40" else "10")
                .addQueryParameter("lang", if (locale.language in setOf("en", "de", "fr", "it")) locale.language else "en")
                .apply {
                    if (rounded != null) {
                        addQueryParameter("lat", rounded.lat.toString())
                        addQueryParameter("lon", rounded.lon.toString())
                    }
                }
                .build()
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "CompactCalendar for Calralin Kompakt (Sample Works; place lookups as typed by its user)")
                .build()
            // A non-2xx reply throws `IOException` out of `search`.
            val reply = http.newCall(request).execute().use { r ->
                if (!r.isSuccessful) throw java.io.IOException("Places: ${r.code}")
                r.body!!.string()
            }
            val region = locale.country
            val parsed = JSONObject(reply).optJSONArray("features")?.let { hits ->
            (0 until hits.length()).mapNotNull { i ->
                val f = hits.optJSONObject(i) ?: return@mapNotNull null
                val p = f.optJSONObject("properties") ?: return@mapNotNull null
                val g = f.optJSONObject("geometry")?.optJSONArray("coordinates")
                val lon = g?.optDouble(0); val lat = g?.optDouble(1)
                val label = p.optString("name", "")
                val street = p.optString("street", "")
                val number = p.optString("housenumber", "")
                val town = p.optString("city", "").ifEmpty { p.optString("town", "").ifEmpty { p.optString("village", "").ifEmpty { p.optString("district", "") } } }
                val state = p.optString("state", "")
                val code = p.optString("postcode", "")
                // Without a country code the device's region decides the address format.
                val country = p.optString("countrycode", region).uppercase()
                // House number before the street in US, CA, GB, AU, IE and NZ; after it elsewhere.
                val usNumbered = country == "US" || country == "CA"
                val line = when {
                    street.isBlank() -> ""
                    number.isBlank() -> street
                    usNumbered || country == "GB" || country == "AU" || country == "IE" || country == "NZ" -> "$number $street"
                    else -> "$street $number"
                }
                // US and Canadian addresses use the state or province abbreviation.
                val abbrev = if (usNumbered) STATES[state.lowercase()] ?: state else ""
                // US and Canada give "Town, ST 12345", GB gives "Town CODE", and elsewhere it is
                // "CODE Town". Blank parts are dropped along with their separators.
                val cityLine = if (usNumbered) listOf(town, listOf(abbrev, code).filter{ it.isNotBlank() }.joinToString(" "))
                    .filter{ it.isNotBlank() }.joinToString(", ")
                    else if (country == "GB") listOf(town, code).filter{ it.isNotBlank() }.joinToString(" ")
                    else listOf(code, town).filter{ it.isNotBlank() }.joinToString(" ")
                val address = listOf(line, cityLine).filter { it.isNotBlank() }.joinToString(", ")
                // Skip hits with neither a name nor an address.
                if (label.isBlank() && address.isBlank()) return@mapNotNull null
                // OSM type and id identify the same hit across both queries.
                val id = p.optString("osm_type", "") + p.optLong("osm_id", i.toLong())
                // Distance is measured from the exact point, not the rounded one used for the
                // query.
                val metres = if (near != null && lat != null && lon != null
                    && !lat.isNaN() && !lon.isNaN()) {
                    // Haversine distance from the given point.
                    val dLat = Math.toRadians(lat - near.lat)
                    val dLon = Math.toRadians(lon - near.lon)
                    val a = sin(dLat / 2) * sin(dLat / 2) +
                        cos(Math.toRadians(near.lat)) * cos(Math.toRadians(lat)) * sin(dLon / 2) * sin(dLon / 2)
                    // 6371e3 is the mean Earth radius in metres.
                    6371e3 * 2 * atan2(sqrt(a), sqrt(1 - a))
                } else null
                // A state or country equal to the name, as when searching a country, is left out.
                val metro = listOf(state, p.optString("country", ""))
                    .filter { it.isNotBlank() && !it.equals(label, true) }.distinct().joinToString(", ")
                val kind = p.optString("osm_value", "")
                val kindLabel = when (kind) {
                    "restaurant" -> R.string.kind_restaurant
                    "fast_food" -> R.string.kind_fast_food
                    "cafe" -> R.string.kind_cafe
                    "bar", "pub" -> R.string.kind_bar
                    "hotel" -> R.string.kind_hotel
                    "bank" -> R.string.kind_bank
                    "pharmacy" -> R.string.kind_pharmacy
                    "hospital" -> R.string.kind_hospital
                    "clinic", "doctors" -> R.string.kind_doctor
                    "dentist" -> R.string.kind_dentist
                    "supermarket" -> R.string.kind_supermarket
                    "fuel" -> R.string.kind_fuel
                    "park" -> R.string.kind_park
                    "post_office" -> R.string.kind_post_office
                    "library" -> R.string.kind_library
                    "cinema" -> R.string.kind_cinema
                    "theatre" -> R.string.kind_theatre
                    "place_of_worship" -> R.string.kind_church
                    "fitness_centre", "sports_centre" -> R.string.kind_gym
                    "school" -> R.string.kind_school
                    "university", "college" -> R.string.kind_college
                    "city", "town", "village" -> R.string.kind_town
                    "house" -> R.string.kind_address
                    else -> null
                }?.let { string(it) }
                Pair(id, Place(label, address, Source.Map, lat, lon, kindLabel, metres, metro))
            } }
            // `putIfAbsent` keeps the first query's hit for an id, so the spelling as typed wins
            // over the bare one.
            for ((id, place) in parsed.orEmpty()) found.putIfAbsent(id, place)
        }
        var hits = found.values.toList()
        hits = hits.distinctBy {
            // Only the first of a group of duplicates is kept. Coordinates are rounded to a
            // thousandth of a degree, so 51.5074 becomes 51507.
            listOf(normal(it.name), normal(it.address), normal(it.region), it.lat?.let { lat -> Math.rint(lat * 1000) }, it.lon?.let { lon -> Math.rint(lon * 1000) })
        }
        // Hits whose name matches the query come first, nearest first; the rest keep the service's order.
        val wanted = normal(bare)
        val words = Pattern.compile("\\s+").split(bare).map { normal(it) }.filter { it.length >= 2 }
        // Hits with no distance count as zero and are kept.
        if (nation) hits = hits.filter { (it.metres ?: 0.0) <= 161_000.0 }  // about a hundred miles
        val named = ArrayList<Place>()
        val rest = ArrayList<Place>()
        for (h in hits) {
            val n = normal(h.name)
            // `&&` binds tighter than `||`. Beyond a whole-query match, a hit also matches when
            // some query word is in its name and every other word is in its address. For "Joes
            // Pizza Main" with the name "joespizza", "main" must appear in the address. An empty
            // name never matches.
            val match = n.isNotEmpty() && (n.contains(wanted) || wanted.contains(n) ||
                words.any { n.contains(it) } && normal(h.address).let { a -> (words - words.filter { n.contains(it) }.toSet()).all { a.contains(it) } })
            (if (match) named else rest).add(h)
        }
        // `sortedBy` is stable, and hits without a distance go last.
        hits = named.sortedBy { it.metres ?: Double.MAX_VALUE } + rest
        val shown = hits.take(if (nation) 30 else 8)
        // Only the truncated list is stored, and empty results are cached too. A thrown error
        // leaves the cache unchanged.
        synchronized(cache) { cache[key] = shown }
        return shown
    }

}
