package f.b.c

import org.koin.core.module.Module

/**
 * Captures the module list so passing it to d can run later.
 */
class c(val b: d, val c: List<Module>) : () -> Unit {
    override fun invoke() {
        b.a(c)
    }
}
