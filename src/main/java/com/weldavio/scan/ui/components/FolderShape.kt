/*
 * Builds a folder-card outline by uniting a rounded body rectangle, which starts one tab height
 * below the top, with a tab path along the top edge. The tab runs flat to about tabFraction of the
 * width, then slopes down into the body. In RTL every tab x-coordinate is mirrored, and the body's
 * square top corner moves to the other side, so the tab sits on the top-right.
 */
package com.weldavio.scan.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** Folder card outline: a tab sitting on the top-left (LTR) or top-right (RTL). */
class FolderShape(
    private val tabFraction: Float = 0.42f,
    private val tabHeightDp: Float = 16f,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Dp values become pixels by multiplying by density; with density 2 the default 16 gives
        // tabH = 32px, and the corner radius r is also 32px.
        val tabH = tabHeightDp * density.density
        val r = 16f * density.density
        // Sets where the tab's flat top ends: at width 300px, 0.42 gives w = 126px, so the slope
        // reaches the body at 126 + 32 * 0.6 = 145.2px.
        val w = size.width * tabFraction
        val rtl = layoutDirection == LayoutDirection.Rtl

        // Mirrors an x-coordinate across the width in RTL, so 10 becomes 290 at width 300; this
        // lets one tab path serve both directions.
        fun x(v: Float) = if (rtl) size.width - v else v

        val body = Path().apply {
            // The top corner under the tab stays square because the tab covers it; only the
            // opposite top corner is rounded.
            addRoundRect(
                RoundRect(
                    0f, tabH, size.width, size.height,
                    topLeftCornerRadius = if (rtl) CornerRadius(r) else CornerRadius.Zero,
                    topRightCornerRadius = if (rtl) CornerRadius.Zero else CornerRadius(r),
                    bottomRightCornerRadius = CornerRadius(r),
                    bottomLeftCornerRadius = CornerRadius(r),
                )
            )
        }
        val tab = Path().apply {
            // Starts 2px below the body's top edge, so the tab and body overlap rather than just
            // touch before the union.
            moveTo(x(0f), tabH + 2f)
            lineTo(x(0f), r * 0.8f)
            quadraticTo(x(0f), 0f, x(r * 0.8f), 0f)
            lineTo(x(w - tabH * 0.6f), 0f)
            quadraticTo(x(w - tabH * 0.15f), 0f, x(w + tabH * 0.2f), tabH * 0.75f)
            lineTo(x(w + tabH * 0.6f), tabH + 2f)
            close()
        }
        // The union yields a single outline, so the tab and body fill and clip as one shape.
        val merged = Path().apply { op(body, tab, PathOperation.Union) }
        return Outline.Generic(merged)
    }
}
