/*
 * Draws one row of the link screen, picked by kind, as a composable body that Compose calls with a
 * Composer and change flags. Kinds 0 and 1 draw a BigButton whose click sets the watched Boolean
 * state to true. Kinds 2 to 5, and any other kind, draw a SwitchRow: its checked value comes from
 * the Settings held in watched, and its change callback hands a copy function to update. Each
 * callback is stored in the composition, so later recompositions reuse it.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.kompakt.calendar.R
import app.kompakt.calendar.store.Settings

// Kinds 0 and 1 hold the confirmation flag; the switch rows hold the settings.
@Suppress("UNCHECKED_CAST")
internal class LinkScreenSettings(
    private val watched: MutableState<*>, private val kind: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The whole body is skipped only when the flags report no change and the composer allows
        // skipping; otherwise the row for kind is drawn again.
        if ((changed and 3) != 2 || !composer.skipping) {
            when (kind) {
                0 -> {
                    val text = stringResource(R.string.link_remove, composer, 0)
                    val modifier = Modifier.padding(12.dp, Space.Section, 12.dp, 8.dp)
                    // Each branch opens a replace group with its own key, so the remembered
                    // callback of one kind never fills another kind's slot.
                    composer.startReplaceGroup(1537501332)
                    // The callback is built on the first composition, when the slot still holds
                    // Composer.Empty, and the same instance is reused on every later pass.
                    var onClick = composer.rememberedValue()
                    if (onClick === Composer.Empty) {
                        // The button only raises the flag; it removes nothing and signs nothing
                        // out itself.
                        onClick = { (watched as MutableState<Boolean>).value = true }
                        composer.updateRememberedValue(onClick)
                    }
                    composer.endReplaceGroup()
                    BigButton(text, false, modifier, false, 0f, onClick as () -> Unit, composer, 196608, 0b11010)
                }
                // Differs from kind 0 only in its label and group key.
                1 -> {
                    val text = stringResource(R.string.sign_out, composer, 0)
                    val modifier = Modifier.padding(12.dp, Space.Section, 12.dp, 8.dp)
                    composer.startReplaceGroup(-364311485)
                    var onClick = composer.rememberedValue()
                    if (onClick === Composer.Empty) {
                        onClick = { (watched as MutableState<Boolean>).value = true }
                        composer.updateRememberedValue(onClick)
                    }
                    composer.endReplaceGroup()
                    BigButton(text, false, modifier, false, 0f, onClick as () -> Unit, composer, 196608, 0b11010)
                }
                2 -> {
                    val text = stringResource(R.string.places_look_up, composer, 0)
                    // Reading watched.value during composition makes this row recompose when the
                    // stored Settings change; for kind 2 and above, watched must hold Settings or
                    // this cast throws.
                    val lookUp = (watched.value as Settings).lookUp
                    val line = stringResource(R.string.places_look_up_line, composer, 0)
                    composer.startReplaceGroup(1049993108)
                    var onChange = composer.rememberedValue()
                    if (onChange === Composer.Empty) {
                        // The new value goes out as a function that copies the given Settings with
                        // only lookUp replaced, so every other field keeps its current value.
                        onChange = { l: Boolean -> update { it.copy(lookUp = l) } }
                        composer.updateRememberedValue(onChange)
                    }
                    composer.endReplaceGroup()
                    // The look-up and reminders rows pass a second line of text under the label.
                    SwitchRow(text, lookUp, line, onChange as (Boolean) -> Unit, composer, 3072, 0)
                }
                3 -> {
                    val text = stringResource(R.string.reminders_show, composer, 0)
                    val alerts = (watched.value as Settings).alerts
                    val line = stringResource(R.string.reminders_show_line, composer, 0)
                    composer.startReplaceGroup(-270023710)
                    var onChange = composer.rememberedValue()
                    if (onChange === Composer.Empty) {
                        onChange = { a: Boolean -> update { it.copy(alerts = a) } }
                        composer.updateRememberedValue(onChange)
                    }
                    composer.endReplaceGroup()
                    SwitchRow(text, alerts, line, onChange as (Boolean) -> Unit, composer, 3072, 0)
                }
                4 -> {
                    val text = stringResource(R.string.reminders_buzz, composer, 0)
                    val vibrate = (watched.value as Settings).vibrate
                    composer.startReplaceGroup(-270017405)
                    var onChange = composer.rememberedValue()
                    if (onChange === Composer.Empty) {
                        onChange = { v: Boolean -> update { it.copy(vibrate = v) } }
                        composer.updateRememberedValue(onChange)
                    }
                    composer.endReplaceGroup()
                    // Vibrate, sound and week-number rows pass null for the second line.
                    SwitchRow(text, vibrate, null, onChange as (Boolean) -> Unit, composer, 3072, 0b100)
                }
                5 -> {
                    val text = stringResource(R.string.reminders_sound, composer, 0)
                    val sound = (watched.value as Settings).sound
                    composer.startReplaceGroup(-270012191)
                    var onChange = composer.rememberedValue()
                    if (onChange === Composer.Empty) {
                        onChange = { v: Boolean -> update { it.copy(sound = v) } }
                        composer.updateRememberedValue(onChange)
                    }
                    composer.endReplaceGroup()
                    SwitchRow(text, sound, null, onChange as (Boolean) -> Unit, composer, 3072, 0b100)
                }
                else -> {
                    val text = stringResource(R.string.settings_week_numbers, composer, 0)
                    val weekNumbers = (watched.value as Settings).weekNumbers
                    composer.startReplaceGroup(364028972)
                    var onChange = composer.rememberedValue()
                    if (onChange === Composer.Empty) {
                        onChange = { v: Boolean -> update { it.copy(weekNumbers = v) } }
                        composer.updateRememberedValue(onChange)
                    }
                    composer.endReplaceGroup()
                    SwitchRow(text, weekNumbers, null, onChange as (Boolean) -> Unit, composer, 3072, 0b100)
                }
            }
        } else composer.skipToGroupEnd()
    }
}
