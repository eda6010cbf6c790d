/*
 * Tells the SwipeRefreshLayout whether its child can still scroll up, which decides whether a pull
 * starts a refresh.
 */
package keys.dialogs

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.cards.stack.OverlapScrollHandler
import org.dorbezo.acid.keys_settings.cards_stack.CardStackView
import org.dorbezo.acid.keys_settings.view.WalletActivity

class WalletScrollCallback(
    private val activity: WalletActivity
) : SwipeRefreshLayout.OnChildScrollUpCallback {

    override fun canChildScrollUp(parent: SwipeRefreshLayout, child: View?): Boolean {
        // Reporting the child as scrollable keeps the pull-to-refresh from starting
        if(activity.refreshBlocked) return true
        return when (child) {
            is CardStackView -> {
                val scrollDelegate = child.scrollDelegate as OverlapScrollHandler
                // A card stack counts as scrollable unless both offsets are zero. For example,
                // offsetX 0 and offsetY 12 returns true, so no refresh starts.
                return !(scrollDelegate.offsetX == 0 && scrollDelegate.offsetY == 0)
            }
            else -> {
                false
            }
        }
    }
}
