package app.access.model

/**
 * The model for activity location in the battery optimization
 */
data class BatteryOptimizationActivityLocation(
    val pkg: String,
    val cls: String
)
