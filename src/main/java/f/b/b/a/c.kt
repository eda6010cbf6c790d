package f.b.b.a

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class c(
    val b: ViewModelProvider,
    val c: a<*>,
    val d: Class<out ViewModel>
) : () -> ViewModel {
    override fun invoke(): ViewModel {
        // When c.c is set, its toString() is passed with d; otherwise only d.
        return if (c.c != null) b.get(c.c.toString(), d) else b.get(d)
    }
}
