package app.access.model.state

import app.access.model.BatteryOptimizationActivityLocation

/**
 * The access available state
 */
class LocationAvailableState(
    val batteryOptimizationActivityLocation: BatteryOptimizationActivityLocation
) : AccessState()
