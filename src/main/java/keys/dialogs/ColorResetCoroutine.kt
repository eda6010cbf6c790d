package keys.dialogs

import android.graphics.Color
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.delay
import org.dorbezo.acid.R
import org.dorbezo.acid.keys_settings.view.WalletActivity

/**
 * Suspends for 500 ms without blocking the thread, then sets the colour scheme of the refresh_area
 * spinner to black.
 */
internal suspend fun WalletActivity.colorResetCoroutine() {
    delay(500)
    findViewById<SwipeRefreshLayout>(R.id.refresh_area)
        .setColorSchemeColors(Color.BLACK)
}
