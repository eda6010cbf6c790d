package f.b.a.b

import f.b.c.i.b
import f.b.c.i.c

class a(level: b) : c(level) {
    /**
     * msg is never read; the comparison follows the level enum's declaration order.
     */
    override fun d(level: b, msg: String) {
        // the level is only read here; no output is written
        if (a <= level) {
            a.ordinal
        }
    }
}
