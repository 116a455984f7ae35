package app.mutation

/**
 * A run's start on two clocks: the engine clock (when known) and the wall clock.
 */
private data class StartMark(val engineMs: Long?, val clockMs: Long) {

    /**
     * Elapsed time: on the engine clock when both marks are known, else on the wall clock.
     */
    fun elapsedMs(engineNowMs: Long?, wallNowMs: Long): Long =
        if (engineMs != null && engineNowMs != null) engineNowMs - engineMs else wallNowMs - clockMs

    /** The start mark: on the engine clock when both marks are known, else on the wall clock. */
    fun resolveMs(engineNowMs: Long?): Long =
        if (engineMs != null && engineNowMs != null) engineMs else clockMs

    /**
     * Prints "Started" rather than the class name; engineMs shows null when the engine clock was
     * unknown.
     */
    override fun toString(): String = "Started(engineMs=$engineMs, clockMs=$clockMs)"
}
