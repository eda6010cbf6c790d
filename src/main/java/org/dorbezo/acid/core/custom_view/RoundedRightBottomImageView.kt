package org.dorbezo.acid.core.custom_view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import org.dorbezo.acid.R

class RoundedRightBottomImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs, 0) {
    var cornerRadius: Float = 0f
    var outlinePath: Path? = null

    init {
        getContext()
            .obtainStyledAttributes(attrs, R.styleable.RoundedRightBottomImageView, 0, 0)
            .apply {
                // When the radius is unset, it is 0f and the path is a plain rectangle.
                cornerRadius = getDimension(R.styleable.RoundedRightBottomImageView_rrbCornerRadius, 0f)
                recycle()
            }
    }

    override fun onDraw(canvas: Canvas?) {
        // The path is built on the first draw, after layout, so width and height are real values.
        // Later draws reuse it.
        if (outlinePath == null) {
            outlinePath = getPath()
        }

        // Clip the drawing to the outline path
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canvas != null) {
            outlinePath?.let { canvas.clipPath(it) }
        }

        super.onDraw(canvas)
    }

    private fun getPath(): Path =
        Path().apply {
            // The top corners stay square. For a 100x50 view with radius 8, the arc's oval spans
            // (84,34) to (100,50).
            moveTo(0f, 0f)
            lineTo(0f, height.toFloat())
            lineTo(width.toFloat() - cornerRadius, height.toFloat())
            arcTo(
                RectF(
                    width.toFloat() - 2 * cornerRadius, height.toFloat() - 2 * cornerRadius,
                    width.toFloat(), height.toFloat()
                ),
                // Degrees, clockwise from 3 o'clock: from the bottom of the oval back to its right.
                90f,
                -90f,
            )
            lineTo(width.toFloat(), 0f)
            lineTo(0f, 0f)
        }
}
