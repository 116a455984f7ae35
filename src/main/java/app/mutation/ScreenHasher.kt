package app.mutation

/** Fingerprints a screen from its UI hierarchy signature, so an unchanged screen isn't scanned twice. */
object ScreenHasher {
    fun hash(signature: String): String = UnitSource.sha256Hex(signature)

    /** True when [current] is the same screen as the last scanned one; nothing scanned yet never matches. */
    fun matches(previous: String?, current: String): Boolean = previous == current
}
