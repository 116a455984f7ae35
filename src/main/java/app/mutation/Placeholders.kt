package app.mutation

/** `${key}` placeholders of test data in commands. */
internal object Placeholders {
    private val pattern = Regex("""\$\{([^}]+)}""")

    fun keys(text: String): Set<String> = pattern.findAll(text).map { it.groupValues[1] }.toSet()

    /** Fills the placeholders from [values]; a missing value fails when [strict] (naming [where], the command), else the placeholder stays. */
    fun fill(text: String, values: Map<String, String>, where: String?, strict: Boolean = true): String =
        pattern.replace(text) { m ->
            val key = m.groupValues[1]
            values[key] ?: if (strict) throw IllegalStateException("No value for \${$key}" + (where?.takeIf { it.isNotBlank() }?.let { " in $it" } ?: "")) else m.value
        }
}
