package app.mutation

/**
 * Момент старта прогона в двух часах: часы движка (если есть) и стенные часы.
 */
private data class StartMark(val engineMs: Long?, val clockMs: Long) {

    /**
     * Прошедшее время: по часам движка, если известны обе метки, иначе по стенным часам.
     */
    fun elapsedMs(engineNowMs: Long?, wallNowMs: Long): Long =
        if (engineMs != null && engineNowMs != null) engineNowMs - engineMs else wallNowMs - clockMs

    /** Метка старта: по часам движка, если известны обе метки, иначе по стенным часам. */
    fun resolveMs(engineNowMs: Long?): Long =
        if (engineMs != null && engineNowMs != null) engineMs else clockMs

    /**
     * Prints "Started" rather than the class name; engineMs shows null when the engine clock was
     * unknown.
     */
    override fun toString(): String = "Started(engineMs=$engineMs, clockMs=$clockMs)"
}
