/*
 * Shows a time key on its own layout, adding the validity start and end on top of the shared
 * binding from BaseKeyViewHolder.
 */
package app.wallet.keys.view

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import keys.model.KeyCallback
import kotlinx.coroutines.CoroutineScope
import org.dorbezo.acid.R
import org.lansaria.access.key.Key
import org.lansaria.access.key.TimeKey
import java.text.SimpleDateFormat
import java.util.Locale

class TimeKeyViewHolder(
    view: View,
    scope: CoroutineScope,
    callback: KeyCallback?
) : BaseKeyViewHolder(view, scope, callback) {

    override val nameView: TextView = view.findViewById(R.id.key_name)

    override val defaultCheckBox: CheckBox = view.findViewById(R.id.use_default_checkbox)

    override val settingsView: ImageView = view.findViewById(R.id.settings_image)

    private val fromDateView: TextView = view.findViewById(R.id.from_date)

    private val toDateView: TextView = view.findViewById(R.id.to_date)

    private val clickableViews: Array<View> = arrayOf(defaultCheckBox, settingsView)

    override val toggleViews: Array<View>
        get() = clickableViews

    override fun bind(key: Key) {
        super.bind(key)
        (key as? TimeKey)?.let {
            // The pattern gives year-month-day followed by 24-hour hours and minutes. A new
            // formatter is made on each bind in the device's default locale.
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            fromDateView.text = dateFormatter.format(it.dateFrom)
            toDateView.text = dateFormatter.format(it.dateTill)
        }
    }

    override fun getKeyTypeLabel(key: Key): String {
        return context.getString(R.string.time_key)
    }

    /**
     * Nothing is swapped here, so the card keeps the background from its layout.
     */
    override fun updateBackground() {}
}
