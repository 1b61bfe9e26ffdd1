/*
 * Holds shared lambdas: an empty one, a 28.dp icon of a diagonal slash and two stroked rounded
 * rectangles, a 34.dp black rounded tile holding a white stroked triangle, and CloseGlyph at
 * 24.dp. All drawing sizes come from each canvas's smaller side and a stroke width given in dp.
 */
package app.kompakt.calendar.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the common UI parts.
 */
object ComposableSingletonsCommonKt {
  /**
   * Composes nothing when invoked.
   */
  val lambda_1: @Composable () -> Unit = { }

  val lambda_2: @Composable () -> Unit = {
    Canvas(Modifier.size(28.dp)) {
      val s = size.minDimension
      // At density 1, s = 28 and w = 2.5 px, so the slash runs from (2.5, 25.5) to (25.5, 2.5)
      // with a 3.5 px stroke.
      val w = 2.5.dp.toPx()
      val slash = Color.Black
      val green = Color(0xFF0B8457)
      val amber = Color(0xFFB7791F)
      drawLine(
        slash,
        start = Offset(x = w, y = s - w),
        end = Offset(x = s - w, y = w),
        strokeWidth = w * 1.4f,
        cap = StrokeCap.Round,
      )
      // Each rectangle measures s*0.40 by s*0.34, which is 11.2 by 9.52 px at density 1, and its
      // corner radius equals the stroke width.
      drawRoundRect(
        green,
        topLeft = Offset(x = 0.5f, y = s - 0.5f - s * 0.34f),
        size = Size(width = s * 0.40f, height = s * 0.34f),
        cornerRadius = CornerRadius(w, w),
        style = Stroke(width = w),
      )
      drawRoundRect(
        amber,
        topLeft = Offset(x = s - 0.5f - s * 0.40f, y = 0.5f),
        size = Size(width = s * 0.40f, height = s * 0.34f),
        cornerRadius = CornerRadius(w, w),
        style = Stroke(width = w),
      )
    }
  }

  val lambda_3: @Composable () -> Unit = {
    Box(
      modifier = Modifier.size(34.dp).background(Color.Black, RoundedCornerShape(8.dp)),
      contentAlignment = Alignment.Center,
    ) {
      Canvas(Modifier.size(18.dp)) {
        // At density 1, s = 18 and w = 2.3 px, so the vertices are (15.7, 2.3), (6.58, 9) and
        // (15.7, 15.7), and the apex points left at mid-height.
        val w = 2.3.dp.toPx()
        val s = size.minDimension
        val p = Path().apply {
          moveTo(x = s - w, y = w)
          lineTo(x = s * 0.34f + w * 0.2f, y = s * 0.50f)
          lineTo(x = s - w, y = s - w)
          close()
        }
        drawPath(p, Color.White, style = Stroke(width = w, join = StrokeJoin.Round, cap = StrokeCap.Round))
      }
    }
  }

  val lambda_5: @Composable () -> Unit = {
    CloseGlyph(size = 24.dp)
  }
}
