package app.mutation

/** An open session: the language state it pins, its device connection and the test data it resolved. */
class SessionState(val result: Result<ExecutionState>, val connection: DeviceConnection?) {
    val translations = TranslationState()

    val state: Snapshot get() = Snapshot(translations.snapshot())

    fun restore(snapshot: Snapshot) = translations.restore(snapshot.translations)

    data class Snapshot(val translations: Map<String, Map<String, String>>)
}
