package f.b.c

class d {
    val a: f.b.c.a = f.b.c.a()

    companion object {
        var b: f.b.c.i.c = f.b.c.i.a()
    }

    /**
     * Load modules
     */
    fun a(modules: Iterable<f.b.c.j.a>) {
        // Definitions from all modules are registered first and stay registered even if the b
        // check below throws.
        val instanceRegistry = a.b.a_4
        modules.forEach { module ->
            module.a.forEach { definition ->
                instanceRegistry.a(definition)
            }
        }
        // any entry in a module's b list ends loading with an exception
        modules.forEach { module ->
            module.b.forEach {
                throw NullPointerException()
            }
        }
    }
}
