package app.ui.nav;

import androidx.activity.OnBackPressedDispatcher;

import ui.lifecycle.LifecycleHost;

/**
 * Adds the back-press dispatcher, where back callbacks are registered, to a lifecycle host.
 */
public interface BackPressOwner extends LifecycleHost {
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
