package app.mutation

object UnitFilter {
    /**
     * Each loaded step with its runnable script: its own, else its unit's command (the active unit's
     * when it names none), test data filled in; the values used are recorded in [record].
     */
    fun filter(
        loaded: ProfileLoader.Loaded,
        units: List<StepSpec>,
        active: StepSpec?,
        env: RunEnvironment?,
        record: TranslationState,
        connection: DeviceConnection?,
    ): List<ChainStep> = loaded.units.map { step ->
        val unit = if (step.unit == null) active else units.find { it.id == step.unit }
        val source = step.script ?: unit?.command ?: error("${step.label.ifBlank { step.id }} has no unit")
        val values = loaded.values + listOfNotNull(connection?.serial?.let { "device" to it })
        record.record(step.id, Placeholders.keys(source).associateWith { values[it].orEmpty() })
        step.copy(
            script = Placeholders.fill(source, values, step.label.ifBlank { null }),
            target = step.target.ifBlank { unit?.target.orEmpty() },
            appId = step.appId ?: env?.appId,
            platform = step.platform ?: env?.platform,
        )
    }

    /** The loaded command with its test data filled in. */
    fun filter(
        loaded: ProfileLoader.Loaded,
        units: List<StepSpec>,
        active: StepSpec?,
        env: RunEnvironment?,
        script: String?,
        connection: DeviceConnection?,
    ): Result<String> = runCatching {
        filter(loaded, units, active, env, TranslationState(), connection).single().script ?: error("No command for $script")
    }
}
