/*
 * Fills a semantics configuration with the stored description. Branch 0 marks the node as a button
 * whose accessibility click runs the action. Any other id runs the action while configuring and
 * marks the node disabled unless the action returns true.
 */
package app.kompakt.calendar.ui

import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role

class SemanticsCallback(
    private val description: String,
    private val action: () -> Any?,
    private val classId: Int,
) : Function1<SemanticsConfiguration, Unit> {
    override fun invoke(configuration: SemanticsConfiguration) {
        when (classId) {
            0 -> {
                configuration.contentDescription = description
                configuration.role = Role.Button
                configuration.set(
                    SemanticsActions.OnClick,
                    AccessibilityAction(
                        null,
                        ActionWrapper(action, 6) as () -> Boolean,
                    ),
                )
            }

            else -> {
                configuration.contentDescription = description
                // The action runs each time semantics are configured. Null, false or any
                // non-Boolean result marks the node disabled.
                if (action.invoke() != true) {
                    configuration.set(SemanticsProperties.Disabled, Unit)
                }
            }
        }
    }
}
