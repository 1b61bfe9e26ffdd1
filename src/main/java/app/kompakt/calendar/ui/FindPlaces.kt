package app.kompakt.calendar.ui

import android.content.Context

import app.kompakt.calendar.store.Settings

// Looks the typed place words up; any failure gives null.
internal fun findPlaces(context: Context, words: String, settings: Settings) =
    runCatching { Doc.find(context, words, settings, false) }.getOrNull()
