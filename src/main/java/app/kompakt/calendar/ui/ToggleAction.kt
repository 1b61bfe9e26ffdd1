/*
 * Reports the opposite of the captured checked value to onChange.
 */
package app.kompakt.calendar.ui

class ToggleAction(
    private val onChange: (Boolean) -> Unit,
    private val checked: Boolean,
) : Function0<Unit> {
    override fun invoke() {
        onChange(!checked)
    }
}
