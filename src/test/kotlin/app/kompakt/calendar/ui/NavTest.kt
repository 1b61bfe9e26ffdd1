/*
 * Tests Nav's screen stack without any UI: opening the screen already on top twice, going back at
 * the root, and closing an edit together with the choosers stacked above it.
 */
package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Draft
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class NavTest {
    @Test
    fun openAddsNoDuplicateAndBackStopsAtTheRoot() {
        val nav = Nav()
        nav.open(Screen.Settings)
        nav.open(Screen.Settings)
        // A new Nav starts with Month alone, so the second Settings open is expected to add
        // nothing.
        assertEquals(listOf(Screen.Month, Screen.Settings), nav.stack.toList())
        nav.back()
        // The first back leaves Month, so this one is expected to fail and keep it.
        assertFalse(nav.back())
        assertEquals(Screen.Month, nav.top)
    }

    @Test
    fun closeEditingPopsTheEditorAndItsChoosers() {
        val nav = Nav()
        val now = LocalDateTime.now()
        nav.editing = Editing(null, null, Draft("", now, now, false, "", "", null, emptyList(), 1, ZoneId.of("UTC")), true, null, null)
        listOf(Screen.Upcoming, Screen.Edit, Screen.PickDay, Screen.PickTime).forEach(nav::open)
        nav.closeEditing()
        assertEquals(Screen.Upcoming, nav.top)
        assertNull(nav.editing)
    }
}
