/*
 * Backs a Quick Settings tile that asks Api for access when tapped and shows itself as unavailable
 * while a request runs. The listener is registered only between onStartListening and
 * onStopListening. onStartListening also sets the icon and label, and the starting state is
 * unavailable when no keys are stored.
 */
package org.dorbezo.acid.quick_settings

import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import androidx.annotation.RequiresApi

import org.dorbezo.acid.R
import org.lansaria.Api

@RequiresApi(Build.VERSION_CODES.N)
class RequestAccessTileService : TileService() {

    private val accessListener = object : Api.RequestAccessListener {
        override fun started() {
            qsTile.state = Tile.STATE_UNAVAILABLE
            qsTile.updateTile()
        }

        // Every result, a denial included, puts the tile back to active.
        override fun result(result: Api.RequestAccessResult) {
            qsTile.state = Tile.STATE_ACTIVE
            qsTile.updateTile()
        }
    }

    override fun onClick() {
        Api.requestAccess(baseContext)
    }

    override fun onStartListening() {
        Api.addRequesterListener(baseContext, accessListener)
        qsTile.icon = Icon.createWithResource(this, R.drawable.ic_notification)
        qsTile.label = getString(R.string.title_open)
        qsTile.state = if (Api.getKeys(baseContext).isEmpty()) Tile.STATE_UNAVAILABLE else Tile.STATE_ACTIVE
        qsTile.updateTile()
    }

    override fun onStopListening() {
        Api.removeRequesterListener(baseContext, accessListener)
    }
}
