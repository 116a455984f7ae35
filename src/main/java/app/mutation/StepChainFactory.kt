package app.mutation

object StepChainFactory {
    /** One step a run, weighted by the runs it makes (its commands on each of its devices). */
    fun create(id: String, runs: List<DeviceRun>): List<StepItem> = runs.mapIndexed { index, run ->
        StepItem("${id}_$index", run.result.primary.label.ifBlank { run.result.primary.id }, run.result.commands.size * run.entry.devices.size)
    }
}
