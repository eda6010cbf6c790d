package koin.android

import org.koin.core.logger.Level
import org.koin.core.logger.Logger

class SilentLogger(level: Level) : Logger(level) {
    /**
     * msg is never read; the comparison follows the level enum's declaration order.
     */
    override fun log(level: Level, msg: String) {
        // the level is only read here; no output is written
        if (this.level <= level) {
            this.level.ordinal
        }
    }
}
