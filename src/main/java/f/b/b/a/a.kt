package f.b.b.a

import kotlin.reflect.KClass
import m.n.c0
import m.n.l_2

/**
 * Fields are only stored here; c, d and e may each be null.
 */
class a<T : Any>(
    val clazz: KClass<T>,
    val owner: l_2,
    val c: f.b.c.l.a?,
    val d: (() -> c0)?,
    val e: (() -> f.b.c.k.a)?
)
