package app.kompakt.calendar.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.kompakt.calendar.store.Settings

// Looks the typed place words up; any failure gives null.
internal fun findPlaces(context: Context, words: String, settings: MutableState<Settings>) =
    runCatching { Doc.find(context, words, settings.value, false) }.getOrNull()
