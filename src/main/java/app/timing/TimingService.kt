package app.timing

/**
 * Alarms at the start and the end of one time key.
 */
interface TimingService {
    fun schedule()
    fun cancel()
}
