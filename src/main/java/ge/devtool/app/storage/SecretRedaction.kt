package ge.devtool.app.storage

/** Masks secret values (passwords, tokens, keys) in text that is shown or kept. */
object SecretRedaction {
    private const val MASK = "••••"

    private val keyed = Regex(
        "(?i)\\b([A-Za-z_-]*(?:password|passwd|pwd|secret|token|api[_-]?key|apikey)[A-Za-z_-]*)([\"']?\\s*[=:]\\s*)(\"[^\"]*\"|'[^']*'|[^\\s,;&]+)",
    )
    private val bearer = Regex("(?i)\\b(bearer\\s+)[A-Za-z0-9._~+/=-]+")

    fun redact(text: String): String =
        bearer.replace(keyed.replace(text) { m -> m.groupValues[1] + m.groupValues[2] + MASK }) { m -> m.groupValues[1] + MASK }

    /** The current time in whole seconds, the unit in which scrub results are reused. */
    fun now(): Long = System.currentTimeMillis() / 1000
}
