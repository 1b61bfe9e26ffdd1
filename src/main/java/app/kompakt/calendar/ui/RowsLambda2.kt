/*
 * Applies one optional text either to accessibility semantics or to a Prop name check, chosen by
 * id. Id 1 returns whether the Prop's name matches the text; every other id sets a content or
 * state description and returns Unit.
 */
package app.kompakt.calendar.ui

import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription

import app.kompakt.calendar.model.Prop

class RowsLambda2(val text: String?, val id: Int) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        when (id) {
            0 -> {
                (value as SemanticsConfiguration).contentDescription = text!!
            }
            // The comparison ignores case, so a Prop name matches the text in any mix of upper and
            // lower case.
            1 -> return (value as Prop).name.equals(text, ignoreCase = true)
            // Ids 2 and 4 leave the description unset when text is null, whereas the other
            // semantic ids throw on a null text through !!.
            2 -> {
                val configuration = value as SemanticsConfiguration
                if (text != null) {
                    configuration.stateDescription = text
                }
            }
            3 -> {
                (value as SemanticsConfiguration).contentDescription = text!!
            }
            4 -> {
                val configuration = value as SemanticsConfiguration
                if (text != null) {
                    configuration.contentDescription = text
                }
            }
            5 -> {
                (value as SemanticsConfiguration).contentDescription = text!!
            }
            6 -> {
                (value as SemanticsConfiguration).contentDescription = text!!
            }
            7 -> {
                (value as SemanticsConfiguration).stateDescription = text!!
            }
            8 -> {
                (value as SemanticsConfiguration).stateDescription = text!!
            }
            9 -> {
                (value as SemanticsConfiguration).stateDescription = text!!
            }
            else -> {
                (value as SemanticsConfiguration).stateDescription = text!!
            }
        }
        return Unit
    }
}
