/*
 * Renders PagedColumn under Robolectric through show and judges its paging only by what is
 * displayed. A long list is expected to move a page forward and back through the controls
 * described as Next page and Previous page. A row taller than the page is expected to be paged
 * through to its end, and the lines inside one row are expected to keep their vertical order.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PagedColumnTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun longColumnTurnsToTheNextPageAndBack() {
        show {
            PagedColumn(Modifier.fillMaxSize()) {
                // Rows of 60 dp put Row 30 1740 dp from the top, which the test expects to lie
                // past the first page.
                for (i in 1..40) item { Text("Row $i", Modifier.height(60.dp)) }
            }
        }
        rule.onNodeWithText("Row 1").assertIsDisplayed()
        rule.onNodeWithText("Row 30").assertIsNotDisplayed()
        rule.onNodeWithContentDescription("Next page").performClick()
        rule.onNodeWithText("Row 1").assertIsNotDisplayed()
        rule.onNodeWithContentDescription("Previous page").performClick()
        rule.onNodeWithText("Row 1").assertIsDisplayed()
    }

    @Test
    fun aRowTallerThanThePageIsShownToItsEndBeforeTheNextRow() {
        show {
            PagedColumn(Modifier.fillMaxSize()) {
                // One item over 600 dp tall, with Tall end at its bottom: the page turn has to
                // show the rest of this item before moving on to After.
                item { Text("Top"); Spacer(Modifier.height(600.dp)); Text("Tall end") }
                item { Text("After", Modifier.height(60.dp)) }
            }
        }
        rule.onNodeWithContentDescription("Next page").performClick()
        rule.onNodeWithText("Tall end").assertIsDisplayed()
    }

    @Test
    fun aRowsLinesStandOneUnderTheOther() {
        show { PagedColumn(Modifier.fillMaxSize()) { item { Text("Example"); Text("Explanation") } } }
        val example = rule.onNodeWithText("Example").getUnclippedBoundsInRoot()
        // The second line's top at or below the first line's bottom means they are stacked, not
        // laid side by side or overlapped.
        assertTrue(rule.onNodeWithText("Explanation").getUnclippedBoundsInRoot().top >= example.bottom)
    }
}
