package koin.core

/**
 * Wraps the call on the held KoinApplication so it runs only when invoked.
 */
class EagerInstancesCreator(val application: KoinApplication) : () -> Unit {
    override fun invoke() {
        application.koin.loadModules(emptyList(), createEagerInstances = true)
    }
}
