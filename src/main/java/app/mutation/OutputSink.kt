package app.mutation

/** Where a scenario's output lines go while a run holds the sink; lines written while no run holds it are dropped. */
class OutputSink(private val console: (String) -> Unit) {
    @Volatile
    var mode: String? = null
        private set

    fun acquire(mode: String?) {
        this.mode = mode ?: "console"
    }

    fun write(line: String) {
        if (mode != null) console(line)
    }

    fun release() {
        mode = null
    }
}
