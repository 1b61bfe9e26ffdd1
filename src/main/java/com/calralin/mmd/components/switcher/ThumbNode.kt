/*
 * Measures the content as a square of the thumb's diameter and shifts it sideways along the switch
 * track, to the start when unchecked and to the end when checked.
 */
package com.calralin.mmd.components.switcher

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.unit.Constraints

// Measures and rearranges elements to create a standalone switch thumb element

internal class ThumbNode : Modifier.Node(), LayoutModifierNode {

    var checked = false

    /**
     * Updates to the node do not remeasure it by themselves, so a change to checked must be
     * followed by a requested remeasure.
     */
    override val shouldAutoInvalidate: Boolean
        get() = false

    override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
        val sizePx = ThumbDiameter.toPx()
        val size = sizePx.toInt()
        val placeable = measurable.measure(
            constraints = Constraints.fixed(
                width = size,
                height = size
            )
        )
        // The unchecked inset equals the vertical gap: half of the track height minus the thumb
        // size.
        val baseline = ((SwitchHeight - sizePx.toDp()) / 2).toPx()
        // The checked position leaves ThumbPadding between the thumb and the far end of the track.
        val toPosition = (SwitchWidth - ThumbDiameter - ThumbPadding).toPx()
        val xPosition = if (checked) toPosition else baseline

        // The reported size covers only the thumb, so the x offset places it outside its own
        // bounds.
        return layout(size, size) {
            placeable.placeRelative(xPosition.toInt(), 0)
        }
    }
}
