package app.kompakt.calendar.ui
