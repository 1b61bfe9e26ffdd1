/*
 * Runs two screen tests under Robolectric with an empty Compose rule, so each test puts its own
 * content on screen through show. The first test goes from the About screen into a document, back
 * again, and then to the coffee page. After each tap it checks Nav's top entry. The second test
 * checks that the welcome button's launcher asks for both calendar permissions.
 */
package app.kompakt.calendar.ui

import app.kompakt.calendar.Screens
import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class AboutTest {
    /**
     * The empty rule starts no content of its own; show supplies it, and its result gives access
     * to the activity at the end of the second test.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun aboutOpensADocumentAndTheCoffeePage() {
        val nav = Nav()
        nav.open(Screen.About)
        show { Screens(nav) }
        rule.onNodeWithText("0.1.0").assertExists()
        rule.onNodeWithText("Add a calendar from a link").performClick()
        // Tapping the entry pushes the Links document onto Nav, so it becomes the top entry.
        assertEquals(Screen.Document(Document.Links), nav.top)
        rule.onNodeWithText("iCloud Calendar").assertExists()
        rule.onNodeWithText("Share the calendar as a public calendar, then copy its link.").assertExists()
        // Back pops the document, which leaves About on top again.
        rule.onNodeWithContentDescription("Back").performClick()
        assertEquals(Screen.About, nav.top)
        rule.onNodeWithText("Buy the makers a coffee").performClick()
        rule.onNodeWithContentDescription(COFFEE).assertIsDisplayed()
    }

    @Test fun welcomeButtonAsksForBothCalendarPermissions() {
        val calendar = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val scenario = show {
            // The launcher's result callback is empty because only the request itself is checked.
            val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
            WelcomeScreen({ ask.launch(calendar) }, {}, false)
        }
        rule.onNodeWithText("Allow calendar access").performClick()
        // Robolectric's shadow records the last permission request, and comparing the two as lists
        // checks both permissions in the same order.
        scenario.onActivity { assertEquals(calendar.toList(), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
    }
}
