package app.kompakt.calendar.ui

// ── repeat picker ──────────────────────────────────────────────────

/** Leaves the repeat picker. */
internal fun backFromPickRepeat(nav: Nav) = nav.back()
