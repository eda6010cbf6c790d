package app.dialog

import android.animation.ValueAnimator
import org.dorbezo.acid.main_screen.view.UProxView

/**
 * @brief Animation listener for the prox view
 *
 * Stores the current animated value on the view and redraws it.
 */
class ProxViewAnimatorListener(

        private val view: UProxView
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {

        // A non-Float animated value becomes 0f instead of throwing a cast error.
        val angle = animator.animatedValue as? Float ?: 0f

        view.rotationAngle = angle

        // Redraw so the view paints with the new value.
        view.invalidate()
    }
}
