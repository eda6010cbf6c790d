package f.b.c

import org.koin.core.Koin
import org.koin.core.logger.EmptyLogger
import org.koin.core.logger.Logger
import org.koin.core.module.Module

class d {
    val a: Koin = Koin()

    companion object {
        var b: Logger = EmptyLogger()
    }

    /**
     * Load modules
     */
    fun a(modules: Iterable<Module>) {
        a.loadModules(modules.toList())
    }
}
