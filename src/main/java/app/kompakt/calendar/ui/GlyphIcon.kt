/*
 * Draws a set of outline icons on a Compose Canvas, choosing the shapes for each glyph in a `when`
 * over `Glyph`. Every coordinate and radius is a fraction of the canvas width, so an icon scales
 * with `size`. One shared round-capped stroke, sized from that width, outlines the shapes, while
 * unstyled circles are filled.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Outline glyphs drawn on a unit grid scaled to the canvas width. */
@Composable
fun GlyphIcon(glyph: Glyph, size: Dp = 24.dp, color: Color = Ink, modifier: Modifier = Modifier) {
    // The y coordinates are also multiplied by the width, so the drawing assumes a square canvas,
    // which `size(size)` gives unless the passed modifier constrains it otherwise.
    Canvas(modifier.size(size)) {
        // Grid point (x, y) in fractions of the canvas width.
        fun pt(w: Float, x: Float, y: Float) = Offset(w * x, w * y)
        // `drawLine` takes no `Stroke` style, so the stroke's width and cap are passed separately;
        // the join does not matter for a single segment.
        fun DrawScope.line(c: Color, s: Stroke, w: Float, x1: Float, y1: Float, x2: Float, y2: Float) =
            drawLine(c, pt(w, x1, y1), pt(w, x2, y2), strokeWidth = s.width, cap = s.cap)

        val w = this.size.width
        // At a width of 100 px the stroke is 8.5 px, and each round cap reaches 4.25 px past its
        // endpoint.
        val s = Stroke(width = 0.085f * w, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val c = color
        when (glyph) {
            Glyph.Search -> {
                // The lens spans 0.12 to 0.72; the handle starts about 0.31 from the centre, at
                // the ring's radius, so it leaves the rim without overlapping it.
                drawCircle(c, w * 0.30f, pt(w, 0.42f, 0.42f), style = s)
                line(c, s, w, 0.64f, 0.64f, 0.88f, 0.88f)
            }
            Glyph.Upcoming -> {
                listOf(0.22f, 0.5f, 0.78f).forEach { y ->
                    drawCircle(c, w * 0.06f, pt(w, 0.16f, y))
                    line(c, s, w, 0.34f, y, 0.88f, y)
                }
            }
            Glyph.Pencil -> {
                val p = Path().apply {
                    // These five points outline the pencil, from the tip at the lower left to the
                    // eraser end at the upper right.
                    moveTo(w * 0.16f, w * 0.84f); lineTo(w * 0.2f, w * 0.64f)
                    lineTo(w * 0.66f, w * 0.18f); lineTo(w * 0.82f, w * 0.34f)
                    lineTo(w * 0.36f, w * 0.8f); close()
                }
                drawPath(p, c, style = s)
                // This band runs parallel to the eraser edge (0.66,0.18)-(0.82,0.34), both sloping
                // (1,1), marking off the eraser.
                line(c, s, w, 0.56f, 0.28f, 0.72f, 0.44f)
            }
            Glyph.Trash -> {
                line(c, s, w, 0.14f, 0.24f, 0.86f, 0.24f)
                drawPath(Path().apply {
                    // The path is left open so only three sides of the handle are stroked,
                    // standing on the lid line at y 0.24.
                    moveTo(w * 0.4f, w * 0.24f); lineTo(w * 0.4f, w * 0.13f)
                    lineTo(w * 0.6f, w * 0.13f); lineTo(w * 0.6f, w * 0.24f)
                }, c, style = s)
                drawPath(Path().apply {
                    // The body tapers from 0.22–0.78 at the lid to 0.27–0.73, and the quadratic
                    // curves round its two bottom corners.
                    moveTo(w * 0.22f, w * 0.24f); lineTo(w * 0.27f, w * 0.82f)
                    quadraticBezierTo(w * 0.28f, w * 0.88f, w * 0.34f, w * 0.88f)
                    lineTo(w * 0.66f, w * 0.88f)
                    quadraticBezierTo(w * 0.72f, w * 0.88f, w * 0.73f, w * 0.82f)
                    lineTo(w * 0.78f, w * 0.24f)
                }, c, style = s)
                // The two slats lean inward slightly to follow the tapered sides.
                line(c, s, w, 0.42f, 0.4f, 0.43f, 0.72f)
                line(c, s, w, 0.58f, 0.4f, 0.57f, 0.72f)
            }
            // This path mirrors Next about x = 0.5 (0.62↔0.38, 0.32↔0.68).
            Glyph.Prev -> drawPath(Path().apply {
                moveTo(w * 0.62f, w * 0.18f); lineTo(w * 0.32f, w * 0.5f); lineTo(w * 0.62f, w * 0.82f)
            }, c, style = s)
            Glyph.Next -> drawPath(Path().apply {
                moveTo(w * 0.38f, w * 0.18f); lineTo(w * 0.68f, w * 0.5f); lineTo(w * 0.38f, w * 0.82f)
            }, c, style = s)
            Glyph.Pin -> {
                drawPath(Path().apply {
                    // The four curves are symmetric about x = 0.5 and are widest at y 0.4, where
                    // the inner circle sits.
                    moveTo(w * 0.5f, w * 0.9f); cubicTo(w * 0.3f, w * 0.66f, w * 0.2f, w * 0.52f, w * 0.2f, w * 0.4f)
                    cubicTo(w * 0.2f, w * 0.22f, w * 0.34f, w * 0.1f, w * 0.5f, w * 0.1f)
                    cubicTo(w * 0.66f, w * 0.1f, w * 0.8f, w * 0.22f, w * 0.8f, w * 0.4f)
                    cubicTo(w * 0.8f, w * 0.52f, w * 0.7f, w * 0.66f, w * 0.5f, w * 0.9f); close()
                }, c, style = s)
                drawCircle(c, w * 0.1f, pt(w, 0.5f, 0.4f), style = s)
            }
            Glyph.Person -> {
                // The head's lower edge is at 0.49, leaving a 0.07 gap above the shoulder arc's
                // peak at 0.56.
                drawCircle(c, w * 0.17f, pt(w, 0.5f, 0.32f), style = s)
                drawPath(Path().apply {
                    moveTo(w * 0.16f, w * 0.88f)
                    cubicTo(w * 0.16f, w * 0.64f, w * 0.32f, w * 0.56f, w * 0.5f, w * 0.56f)
                    cubicTo(w * 0.68f, w * 0.56f, w * 0.84f, w * 0.64f, w * 0.84f, w * 0.88f)
                }, c, style = s)
            }
            Glyph.Calendar -> {
                // The frame spans x 0.14–0.86 and y 0.2–0.88; the rings at y 0.1–0.26 cross its
                // top edge.
                drawRoundRect(
                    c, pt(w, 0.14f, 0.2f), Size(w * 0.72f, w * 0.68f),
                    cornerRadius = CornerRadius(w * 0.08f, w * 0.08f), style = s,
                )
                line(c, s, w, 0.14f, 0.38f, 0.86f, 0.38f)
                line(c, s, w, 0.34f, 0.1f, 0.34f, 0.26f)
                line(c, s, w, 0.66f, 0.1f, 0.66f, 0.26f)
            }
        }
    }
}
