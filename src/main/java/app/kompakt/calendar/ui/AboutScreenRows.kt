/*
 * Draws one small piece of text from a single stored string, chosen by classId. The string is used
 * either as shown text or as the single format argument of a string resource.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.unit.stringResource
import app.kompakt.calendar.R

class AboutScreenRows(
    @JvmField val version: String,
    @JvmField val classId: Int,
) : (ComposerImpl, Int) -> Unit {

    override fun invoke(
        p1: ComposerImpl,
        p2: Int,
    ) {
        // When bit 1 of p2 is set and bit 0 clear, and the composer may skip, the whole group is
        // skipped and left as last drawn.
        if ((p2 and 3) == 2 && p1.skipping) {
            p1.skipToGroupEnd()
        } else {
            when (classId) {
                0 -> {
                    Fact(stringResource(R.string.about_version, p1), version, null, null, null, null, p1, 48, 60)
                }

                1 -> {
                    Doc.DocBlock(Doc.Block.Note(version), p1, 0)
                }

                2 -> {
                    Heading(version, p1, 0)
                }

                3 -> {
                    Heading(version, p1, 0)
                }

                4 -> {
                    // classId 4 fills its resource with version as the only format argument. Ids 5
                    // and 6 do the same with their own resources, and any id above 6 or below 0
                    // uses google_6.
                    Note(stringResource(R.string.google_calralin_why, arrayOf<Any>(version), p1), null, false, p1, 0)
                }

                5 -> {
                    Note(stringResource(R.string.google_calralin_2, arrayOf<Any>(version), p1), null, false, p1, 0)
                }

                6 -> {
                    Note(stringResource(R.string.google_why, arrayOf<Any>(version), p1), null, false, p1, 0)
                }

                else -> {
                    Note(stringResource(R.string.google_6, arrayOf<Any>(version), p1), null, false, p1, 0)
                }
            }
        }
    }
}
