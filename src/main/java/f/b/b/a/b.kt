package f.b.b.a

import m.n.a0
import m.n.z

class b(
    val a: f.b.c.n.a,
    val b: a<*>
) : a0.a {

    override fun <T : z?> a(modelClass: Class<T>): T {
        // Builds from b.clazz, not modelClass; the cast to T is unchecked.
        return a.b(b.clazz, b.c, b.e) as T
    }
}
