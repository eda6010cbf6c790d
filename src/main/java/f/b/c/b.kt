package f.b.c

/**
 * Wraps the call on the held d so it runs only when invoked.
 */
class b(val b: d) : () -> Unit {
    override fun invoke() {
        b.a.loadModules(emptyList(), createEagerInstances = true)
    }
}
