/*
 * Owns one Koin instance and passes module lists to it. The companion holds a logger shared by all
 * instances, EmptyLogger by default.
 */
package koin.core

import org.koin.core.Koin
import org.koin.core.logger.EmptyLogger
import org.koin.core.logger.Logger
import org.koin.core.module.Module

class KoinApplication {
    val koin: Koin = Koin()

    companion object {
        var logger: Logger = EmptyLogger()
    }

    /**
     * Load modules
     */
    fun loadModules(modules: Iterable<Module>) {
        koin.loadModules(modules.toList())
    }
}
