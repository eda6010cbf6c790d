package f.b.b.a

import m.n.a0
import m.n.z

class c(
    val b: a0,
    val c: a<*>,
    val d: Class<out z>
) : () -> z {
    override fun invoke(): z {
        // When c.c is set, its toString() is passed with d; otherwise only d.
        return if (c.c != null) b.b(c.c.toString(), d) else b.a(d)
    }
}
