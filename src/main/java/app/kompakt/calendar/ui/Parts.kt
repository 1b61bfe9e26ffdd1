/*
 * Shared Compose building blocks for list-style screens: radio-choice rows, a themed text input,
 * grey secondary text and a header button. ChoiceRow and RadioRow both draw RadioCircle inside a
 * CHOICE_COLUMN-wide leading box and then emit a RowDivider below the row. InputField places a
 * TopButton beside secret fields to toggle masking. Sizes come from Space and Type, and colours
 * are black, white or Grey.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.password
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.kompakt.calendar.R

/** Colour for secondary text and hints. */
internal val Grey = Color(0xFF8A8A8A)

/** Width of the leading column that holds the radio circle. */
internal val CHOICE_COLUMN = 60.dp

// --- building blocks -------------------------------------------------------

/**
 * A selectable row: a radio circle, a bold title and an optional detail line, followed by a divider.
 */
@Composable
internal fun ChoiceRow(title: String, detail: String?, selected: Boolean, onClick: () -> Unit) {
    // Radio semantics: the selection state is announced, the whole row is one node, and there is no ripple.
    val state = stringResource(if (selected) R.string.selected else R.string.not_selected)
    // The interaction source is remembered so it survives recomposition; passing it with a null
    // indication means a tap shows no ripple.
    val src = remember { MutableInteractionSource() }
    // Each row becomes one accessibility node whose description is the selected or not-selected
    // string. The clickable comes before the end padding, so the padding is inside the tap area.
    Row(
        Modifier.fillMaxWidth().heightIn(min = Space.Row)
            .clickable(src, null, role = Role.RadioButton, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = state }
            .padding(end = Space.Margin),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 26dp circle sits at the start of a 60dp box after the margin padding. Using the same
        // box in RadioRow lines up the text in both row types.
        Box(Modifier.width(CHOICE_COLUMN).padding(start = Space.Margin), contentAlignment = Alignment.CenterStart) { RadioCircle(selected) }
        // weight(1f) gives the text all width left after the 60dp column. The 12dp vertical
        // padding adds space when a two-line title or a detail line makes the row taller than
        // Space.Row.
        Column(Modifier.weight(1f).padding(top = 12.dp, bottom = 12.dp), verticalArrangement = Arrangement.Top) {
            Text(
                title, fontSize = Type.Label, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis,
                maxLines = 2, style = MaterialTheme.typography.titleMedium
            )
            // Only null drops the detail line; an empty string is still laid out as a padded Text.
            if (detail != null) {
                Text(detail, Modifier.padding(top = 2.dp), fontSize = Type.Small, overflow = TextOverflow.Ellipsis,
                    maxLines = 1, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
    // The divider is a sibling of the Row, so the caller's layout places it below, outside the tap
    // area. Here it gets Space.IconColumn, while RadioRow uses RowDivider's default.
    RowDivider(Space.IconColumn)
}

/**
 * One themed box for every editable field: an optional label, a greyed hint while empty, and a
 * dotted underline.
 */
@Composable
internal fun InputField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    label: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
    singleLine: Boolean = true,
    minHeight: Dp = 0.dp,
    focus: FocusRequester? = null,
    imeAction: ImeAction? = null,
    onImeAction: (() -> Unit)? = null,
    /** A secret field: masked until the show button reveals it. */
    secret: Boolean = false,
) {
    // The flag starts false, so a secret field opens masked. It is remembered without a key, so it
    // survives edits to value but resets when the field leaves composition.
    var reveal by remember { mutableStateOf(false) }
    // The caller's modifier is applied first; fillMaxWidth and the Space.Margin side padding
    // follow it.
    Column(modifier.fillMaxWidth().padding(horizontal = Space.Margin)) {
        if (label != null) {
            Text(
                label, Modifier.padding(top = 10.dp), fontSize = 17.sp, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = minHeight)
                    .padding(top = 6.dp, bottom = 8.dp)
            ) {
                // The hint is drawn before the text field in the same Box, so the field is stacked
                // on top of it. The hint shows only while value is empty.
                if (value.isEmpty()) {
                    Text(
                        hint,
                        color = Grey,
                        fontSize = Type.Label,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // The field's semantics use the label as its description and mark secret fields as
                // passwords. Autocorrect is on only for plain-text, non-secret fields. Secret
                // fields always get the Password keyboard. Without an explicit imeAction, a
                // single-line field gets Next and a multi-line one gets Default. onImeAction runs
                // only for Done, Go and Send; Next and any other action keep the default handling.
                StillTextField(
                    value,
                    onValueChange,
                    Modifier.fillMaxWidth()
                        .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
                        .semantics {
                            if (label != null) contentDescription = label
                            if (secret) password()
                        },
                    MaterialTheme.typography.titleMedium.copy(color = Color.Black, fontSize = Type.Label),
                    singleLine,
                    KeyboardOptions(
                        capitalization = capitalization,
                        // Secrets never suggest.
                        autoCorrectEnabled = !secret && keyboardType == KeyboardType.Text,
                        keyboardType = if (secret) KeyboardType.Password else keyboardType,
                        imeAction = imeAction
                            ?: if (singleLine) ImeAction.Next else ImeAction.Default,
                    ),
                    KeyboardActions(
                        onDone = { onImeAction?.invoke() },
                        onGo = { onImeAction?.invoke() },
                        onSend = { onImeAction?.invoke() },
                    ),
                    when {
                        // Masking changes only how the text is drawn; value and onValueChange get
                        // the real characters whether or not the field is revealed.
                        secret && !reveal -> PasswordVisualTransformation()
                        else -> VisualTransformation.None
                    },
                )
            }
            // Only secret fields get the toggle. Its label names the action a tap will take: show
            // while masked, hide while revealed.
            if (secret) {
                TopButton(
                    label = stringResource(if (reveal) R.string.password_hide else R.string.password_show),
                    onClick = { reveal = !reveal },
                )
            }
        }
        // Dotted underline beneath the field.
        Dotted()
    }
}

/** Grey secondary text spanning the width, optionally centred. */
@Composable
internal fun Quiet(text: String, modifier: Modifier = Modifier, centered: Boolean = false) {
    // The Space.Margin side padding matches InputField's, so quiet text lines up with the fields
    // above or below it.
    Text(
        text,
        modifier.fillMaxWidth().padding(start = Space.Margin, top = 12.dp, end = Space.Margin, bottom = 10.dp),
        color = Grey,
        fontSize = Type.Small,
        textAlign = if (centered) TextAlign.Center else TextAlign.Start,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * An outlined circle that gains a solid core when selected.
 */
@Composable
internal fun RadioCircle(selected: Boolean) {
    // A stroke is centred on its path, so the radius is inset by half the stroke to keep the ring
    // inside the canvas. With 26dp and a 2.25dp stroke, the radius is 11.875dp, the outer edge is
    // at 13dp and the inner edge at 10.75dp. That leaves a 3.75dp gap around the 7dp core.
    Canvas(Modifier.size(26.dp)) {
        val stroke = 2.25.dp.toPx()
        drawCircle(
            Color.Black, radius = (size.minDimension - stroke) / 2, style = Stroke(stroke)
        )
        if (selected) drawCircle(Color.Black, radius = 7.dp.toPx())
    }
}

/**
 * A single-choice row: a radio circle and a label that turns bold when selected, followed by a divider.
 */
@Composable
internal fun RadioRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // One node with radio semantics and no ripple, so the selection state is announced with the label.
    val state = stringResource(if (selected) R.string.selected else R.string.not_selected)
    // The row uses the same remembered source, null indication and merged radio semantics as
    // ChoiceRow.
    val src = remember { MutableInteractionSource() }
    Row(
        Modifier.fillMaxWidth().heightIn(min = Space.Row)
            .clickable(src, null, role = Role.RadioButton, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = state }
            .padding(end = Space.Margin),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This uses the same leading column as ChoiceRow, so RadioRow labels start where ChoiceRow
        // titles do.
        Box(Modifier.width(CHOICE_COLUMN).padding(start = Space.Margin), contentAlignment = Alignment.CenterStart) { RadioCircle(selected) }
        // The label sets no maxLines, so long labels wrap and make the row taller. Selection is
        // shown by weight as well as by the circle.
        Text(
            label, Modifier.weight(1f), fontSize = Type.Label,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.titleMedium
        )
    }
    // The default divider is used here, unlike ChoiceRow's Space.IconColumn call.
    RowDivider()
}

// Header button: a 36dp face inside a 48dp touch target.
@Composable
internal fun TopButton(label: String, primary: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    val shape = RoundedCornerShape(9.dp)
    val src = remember { MutableInteractionSource() }
    // The end padding is applied before clickable, so the 4dp gap is outside the tap area. The
    // 48dp minimum height sets the touch target around the 36dp face. When disabled, the whole
    // button is drawn at 30% alpha and clickable ignores taps.
    Box(
        Modifier.heightIn(min = 48.dp)
            // Trailing gap after the button.
            .padding(end = 4.dp)
            .alpha(if (enabled) 1f else 0.3f)
            .clickable(src, null, enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // A primary button is filled black with white text. Other buttons are a 2.25dp black
        // outline, the same width as RadioCircle's stroke, with black text.
        Box(
            Modifier.height(36.dp)
                .then(if (primary) Modifier.background(Color.Black, shape) else Modifier.border(2.25.dp, Color.Black, shape))
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                label,
                color = if (primary) Color.White else Color.Black,
                fontSize = Type.Button,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
