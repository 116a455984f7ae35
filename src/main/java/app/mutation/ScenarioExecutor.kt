/*
 * Drives a scenario's steps one after another against a device, keeping the current run's index
 * and lanes up to date as it goes. Output lines reach the lane log through LogWriter and also the
 * output sink. Each step's lane is finished from its exit code, then scanned, and a nonzero exit
 * stops the loop.
 */
package app.mutation

import kotlinx.coroutines.CoroutineScope

/**
 * Runs a scenario's resolved steps in order on the device, each in its run-state lane, its output
 * in the lane log and the output sink, and an accessibility scan after each; the first failing
 * step ends the run with its exit code.
 */
class ScenarioExecutor(
    scope: CoroutineScope,
    private val deviceSession: DeviceRunService,
    private val reporter: RunStateStore,
    private val progressTracker: AccessibilityRunHook,
    private val resultSink: OutputSink,
) {
    suspend fun execute(request: ExecutionRequest): Int {
        request.requests.forEachIndexed { index, step ->
            val name = request.steps.getOrNull(index)?.name ?: step.name
            val key = StepKeyFactory.stepKey(index, name)
            val started = LaneState(id = step.id, tag = name, status = LaneStatus.RUNNING, startedAt = System.currentTimeMillis())
            // currentIndex is set before the lane is added, so the run already points at the step
            // now starting.
            reporter.updateRun { it.copy(currentIndex = index) }
            reporter.putLaneInRun(key, started)
            // Only watchers active by this index are listed; with watchers at indexes 0 and 2,
            // step 1 gets just the first's target. With no watchers the variable is left out.
            val env = listOfNotNull(
                "DEVTOOL_APP" to (step.appId ?: request.packageName),
                "DEVTOOL_ATTEMPT" to request.attempt.toString(),
                "DEVTOOL_INTERACTIVE" to request.flags.interactive.toString(),
                "DEVTOOL_STRICT" to request.flags.strict.toString(),
                request.watchers?.let { "DEVTOOL_WATCHERS" to it.targetsAt(index).joinToString(",") },
            ).toMap()
            // A step without a script throws here and ends the whole execution. The lane id joins
            // the run request id and the step key, so lanes of different runs stay apart.
            val exit = deviceSession.runCommand(
                step.script ?: error("$name has no command"), request.device?.serial, request.platform, env,
                laneId = "${request.runRequest.id}_$key", detach = request.detached,
            ) { line ->
                LogWriter.write(reporter, key, line)
                resultSink.write(line)
            }
            // The lane is read again because LogWriter has meanwhile appended output to its log;
            // started is used only when the lane is gone.
            val ended = reporter.runState.value?.lanes?.get(key) ?: started
            reporter.putLaneInRun(
                key,
                ended.copy(
                    status = if (exit == 0) LaneStatus.DONE else LaneStatus.FAILED,
                    endedAt = System.currentTimeMillis(),
                    exitCode = exit,
                    message = if (exit == 0) "" else "Exit code: $exit",
                ),
            )
            // The scan runs for failed steps too, before the early return.
            progressTracker.runScan(name, step.label.ifBlank { name }, key, request.runRequest.id, request.device)
            if (exit != 0) return exit
        }
        // Zero means every step exited with zero; an empty request list also gives zero.
        return 0
    }
}
