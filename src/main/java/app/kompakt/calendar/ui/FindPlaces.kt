package app.kompakt.calendar.ui

import android.content.Context

import androidx.compose.runtime.State

import app.kompakt.calendar.store.Settings

// Looks the typed place words up; any failure gives null.
internal fun findPlaces(context: Context, words: String, settings: Settings) =
    runCatching { Doc.find(context, words, settings, false) }.getOrNull()

/** Searches places for the query; null when the search failed. */
internal suspend fun findPlaces(
    context: Context,
    query: State<String>,
    settings: Settings,
) = runCatching {
    // Any thrown exception becomes null, and nothing is logged.
    Doc.find(context, query.value, settings, true)
}.getOrNull()
