package app.mutation

object StepApplier {
    /** [source] with [lines] inserted after the recorded step's line, which must still read as recorded. */
    fun apply(source: String, step: RecordedStep, lines: List<String>): Result<String> = runCatching {
        val rows = source.lines()
        check(step.line in rows.indices && rows[step.line].trim() == step.text.trim()) { "Step ${step.stepId} isn't in the unit any more." }
        val indent = rows[step.line].takeWhile { it.isWhitespace() }
        (rows.take(step.line + 1) + lines.map { indent + it } + rows.drop(step.line + 1)).joinToString("\n")
    }
}
