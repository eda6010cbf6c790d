/*
 * Draws a rounded-rectangle text view whose border comes from a GradientDrawable background, and
 * while spinning it paints a rotating bar clipped to the border band so the bar reads as a segment
 * moving round the ring. startSpinning sets the bar colour, raises the spinning flag and runs a
 * linear 0 to 360 ValueAnimator, and the animator's update and end listeners are handed the view.
 * onDraw rotates by the public rotationAngle, and onSizeChanged must run before onDraw because it
 * builds the two clip paths. When this view is the listener of a repeating view Animation, each
 * repeat swaps the border between gray and light red.
 */
package org.dorbezo.acid.main_screen.view

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.LinearInterpolator

import androidx.annotation.ColorInt

import app.dialog.ProxViewAnimationListener
import app.dialog.ProxViewAnimatorListener

import kotlin.math.roundToInt

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import org.dorbezo.acid.R

@SuppressLint("AppCompatCustomView")
class UProxView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    AppCompatTextView(context, attrs, 0), Animation.AnimationListener {
    /**
     * When false, onDraw returns right after drawing the text, so the bar appears only after
     * startSpinning sets this.
     */
    var spinning: Boolean = false
    /**
     * Holds the animator from the latest startSpinning call, so code outside this class can reach
     * the running animation.
     */
    var spinAnimator: ValueAnimator? = null

    private val cornerRadius =
        context.resources.getDimension(R.dimen.uprox_view_radius)

    private val strokeWidth = context.resources
        .getDimension(R.dimen.uprox_view_stroke_width)

    /**
     * Set as the view's background, so border and fill changes are made on this one drawable
     * instead of by swapping backgrounds.
     */
    val ringDrawable = GradientDrawable()

    /**
     * Records which colour onAnimationRepeat applied last; it starts as gray, the same fallback
     * the init block uses.
     */
    var strokeColorRes = R.color.gray

    init {
        // The stroke colour falls back to gray and the text colour to white when the attribute is
        // absent.
        val attributes = context.obtainStyledAttributes(
            attrs,
            R.styleable.UProxView,
            0,
            0
        );

        ringDrawable.cornerRadius = cornerRadius
        ringDrawable.setStroke(
            strokeWidth.roundToInt(),
            attributes.getColor(
                R.styleable.UProxView_uproxStrokeColor,
                ContextCompat.getColor(context, R.color.gray)
            )
        )

        background = ringDrawable;

        setTextColor(
            attributes.getColor(
                R.styleable.UProxView_android_textColor,
                ContextCompat.getColor(context, R.color.white)
            )
        )
        // The TypedArray must be recycled only after every attribute read above.
        attributes.recycle();

    }


    companion object {
        fun startSpinning(
            uProxView: UProxView,
            colorId: Int = R.color.white,
            duration: Long = 1500
        ) {
            uProxView.setProgressColor(ContextCompat.getColor(uProxView.context, colorId))
            uProxView.spinning = true
            // One run is one full turn at constant speed over duration milliseconds, which is 1500
            // by default.
            val valueAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
                this.duration = duration
                interpolator = LinearInterpolator()
                addUpdateListener(ProxViewAnimatorListener(uProxView))
                addListener(ProxViewAnimationListener(uProxView))
            }
            uProxView.spinAnimator = valueAnimator
            valueAnimator.start()
        }
    }

    /**
     * Angle in degrees about the view centre that onDraw uses; nothing in this class writes it
     * after it is declared.
     */
    var rotationAngle = 0f

    /**
     * Bar width in pixels; onSizeChanged recomputes it, so 20 applies only before the first size
     * change.
     */
    private var arcWidth = 20f
    /**
     * Share of the perimeter 2w + 2h used as the bar width: for a 200 x 100 view that is 0.125 *
     * 600 = 75 px.
     */
    private var widthRatio = 0.125f
    private val innerClip = Path()
    private val outerClip = Path()
    private var progressPaint = Paint()

    @ColorInt
    private fun getProgressColor(): Int = paint.color

    /**
     * Each call builds a new fill paint rather than changing the old one, and onDraw uses it on
     * its next pass.
     */
    private fun setProgressColor(@ColorInt color: Int) {
        progressPaint = Paint().apply {
            style = Paint.Style.FILL
            setColor(color)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (!spinning) {
            return
        }

        // Clipping to the outer rounded rectangle and then removing the inner one leaves only the
        // strokeWidth-wide band under the border, so the bar shows only there.
        canvas?.clipPath(outerClip)

        // From API 26, clipOutPath takes the place of the deprecated DIFFERENCE op; both remove
        // the inner area from the clip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas?.clipOutPath(innerClip)
        } else {
            @Suppress("DEPRECATION")
            canvas?.clipPath(innerClip, Region.Op.DIFFERENCE)
        }

        // The bar runs from the centre downward by measuredWidth. Before rotation, a 200 x 100
        // view with arcWidth 75 gives x from 62.5 to 137.5 and y from 50 to 250.
        canvas?.rotate(rotationAngle, measuredWidth / 2f, measuredHeight / 2f)
        canvas?.drawRect(
            (measuredWidth - arcWidth) / 2,
            measuredHeight / 2f,
            (measuredWidth + arcWidth) / 2,
            measuredHeight / 2f + measuredWidth,
            progressPaint

        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Recomputed on every size change so the bar keeps the same share of the perimeter.
        arcWidth = widthRatio * (2 * w + 2 * h)

        val width = w.toFloat()
        val height = h.toFloat()

        // The inner path is inset by strokeWidth on each side, so the band between it and
        // outerClip matches the drawn border.
        innerClip.apply {
            reset()
            addRoundRect(
                RectF(
                    strokeWidth,
                    strokeWidth,
                    width - strokeWidth,
                    height - strokeWidth
                ),
                cornerRadius,
                cornerRadius,
                Path.Direction.CW
            )
            close()
        }

        this.outerClip.apply {
            reset()
            addRoundRect(
                RectF(0f, 0f, width, height),
                cornerRadius,
                cornerRadius,
                Path.Direction.CW
            )
            close()
        }
    }

    /**
     * clearAnimation cancels any view Animation on this view, which also stops further
     * onAnimationRepeat border swaps before the fill colour is set.
     */
    fun setBackground(colorId: Int) {
        clearAnimation()
        ringDrawable.setColor(ContextCompat.getColor(context, colorId))
    }

    /**
     * Rebuilds the stroke at the same width used in init with the new colour, after first clearing
     * any running view Animation as setBackground does.
     */
    fun setStrokeColor(colorId: Int) {
        clearAnimation()
        ringDrawable.setStroke(
            strokeWidth.roundToInt(),
            ContextCompat.getColor(context, colorId)
        )
    }

    /**
     * Each repeat flips between light red and gray, so the first repeat turns the border light red
     * because strokeColorRes starts as gray.
     */
    override fun onAnimationRepeat(animation: Animation?) {
        strokeColorRes =
            if (strokeColorRes == R.color.light_red) R.color.gray else R.color.light_red
        ringDrawable.setStroke(
            strokeWidth.roundToInt(),
            ContextCompat.getColor(context, strokeColorRes)
        )
    }

    override fun onAnimationEnd(animation: Animation?) {}

    override fun onAnimationStart(animation: Animation?) {}


}
