package f.b.a.a.a

import android.content.Context

class a(val b: Context) : Function2<f.b.c.n.a, f.b.c.k.a, Context> {
    /**
     * Ignores both arguments and always returns the captured Context.
     */
    override fun invoke(p1: f.b.c.n.a, p2: f.b.c.k.a): Context {
        return b
    }
}
