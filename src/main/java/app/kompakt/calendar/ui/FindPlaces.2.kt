package app.kompakt.calendar.ui

import android.content.Context

import androidx.compose.runtime.State

import app.kompakt.calendar.store.Settings

/** Searches places for the query; null when the search failed. */
internal suspend fun findPlaces(
    context: Context,
    query: State<String>,
    settings: Settings,
) = runCatching {
    // Any thrown exception becomes null, and nothing is logged.
    Doc.find(context, query.value, settings, true)
}.getOrNull()
