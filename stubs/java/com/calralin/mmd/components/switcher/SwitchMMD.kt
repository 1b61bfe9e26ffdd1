/*
 * Stand-in for the device maker's switch (com.calralin.mmd), which cannot be had here: a black
 * track with a white thumb when on, a white track with a black thumb when off. The thumb is
 * placed by the library's own ThumbNode.
 */
package com.calralin.mmd.components.switcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateMeasurement
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

internal val SwitchWidth = 52.dp
internal val SwitchHeight = 32.dp
internal val ThumbDiameter = 24.dp
internal val ThumbPadding = 4.dp

@Composable
fun SwitchMMD(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier) {
    val ink = if (checked) Color.Black else Color.White
    Box(
        modifier.size(SwitchWidth, SwitchHeight).background(ink, CircleShape).border(2.dp, Color.Black, CircleShape)
            .then(if (onCheckedChange == null) Modifier else Modifier.toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange)),
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(Modifier.then(Thumb(checked)).size(ThumbDiameter).background(if (checked) Color.White else Color.Black, CircleShape))
    }
}

private data class Thumb(val checked: Boolean) : ModifierNodeElement<ThumbNode>() {
    override fun create() = ThumbNode().also { it.checked = checked }
    // ThumbNode does not remeasure by itself, so a new state asks for it here.
    override fun update(node: ThumbNode) { node.checked = checked; node.invalidateMeasurement() }
}
