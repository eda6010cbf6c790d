package f.b.a.a.a

import android.app.Application
import android.content.Context

class b(val b: Context) : Function2<f.b.c.n.a, f.b.c.k.a, Application> {
    override fun invoke(p1: f.b.c.n.a, p2: f.b.c.k.a): Application {
        // Throws ClassCastException unless the held Context is an Application.
        return b as Application
    }
}
