package f.b.c

/**
 * Captures the module list so passing it to d can run later.
 */
class c(val b: d, val c: List<f.b.c.j.a>) : () -> Unit {
    override fun invoke() {
        b.a(c)
    }
}
