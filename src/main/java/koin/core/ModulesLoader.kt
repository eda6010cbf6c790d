package koin.core

import org.koin.core.module.Module

/**
 * Captures the module list so passing it to the KoinApplication can run later.
 */
class ModulesLoader(val application: KoinApplication, val modules: List<Module>) : () -> Unit {
    override fun invoke() {
        application.loadModules(modules)
    }
}
