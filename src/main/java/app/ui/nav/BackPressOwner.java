/*
 * Lifecycle owner that also exposes its OnBackPressedDispatcher for back-press handling.
 */
package app.ui.nav;

import androidx.activity.OnBackPressedDispatcher;

import androidx.lifecycle.LifecycleOwner;

public interface BackPressOwner extends LifecycleOwner {
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
