/*
 * Holds a project's ignore references; empty() gives none, and forProject() asks the project
 * itself.
 */
package app.mutation

/** A project's ignore list. */
data class DeviceProbe(val entries: List<IgnoreRef>) {
    companion object {
        fun empty(): DeviceProbe = DeviceProbe(emptyList())

        fun forProject(project: ScenarioSource): DeviceProbe = project.probe()
    }
}
