/*
 * An Animation subclass that adds nothing, so applying it leaves the view untransformed.
 */
package app.dialog;

import android.view.animation.Animation;

public final class NoopAnimation extends Animation {
    public NoopAnimation() {}
}
