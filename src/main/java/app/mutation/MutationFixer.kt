package app.mutation

import ge.devtool.app.storage.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Applies the fixes a mutation run offers: reading and extending the open project's ignore list, and writing a
 * suggested step into its unit through the unit editor.
 */
class MutationFixer(
    val project: ScenarioSource?,
    private val labelFormatter: (String) -> String?,
    private val unitEditor: ((String, (String) -> Result<String>) -> Result<Unit>)?,
    private val dispatcher: CoroutineDispatcher,
) {
    /** Reads the open project's ignore list; an empty one when no project is open or the read fails. */
    fun readIgnoreList(): DeviceProbe =
        runCatching { project?.probe() }
            .onFailure { AppLogger.e(TAG, "Couldn't read the ignore list", it) }
            .getOrNull() ?: DeviceProbe.empty()

    /** Reads the open project's ignore list on [dispatcher]; failures are logged and yield an empty one. */
    suspend fun readIgnoreListAsync(): DeviceProbe =
        try {
            // Returning here skips the dispatcher hop when no project is open.
            val source = project ?: return DeviceProbe.empty()
            withContext(dispatcher) { source.probe() }
        } catch (failure: CancellationException) {
            // CancellationException is an Exception, so without this rethrow the catch below would
            // swallow cancellation and return an empty list.
            throw failure
        } catch (failure: Exception) {
            AppLogger.e(TAG, "Couldn't read the ignore list", failure)
            DeviceProbe.empty()
        }

    /**
     * Adds [ref] to the open project's ignore list.
     *
     * Runs on [dispatcher]. Cancellation is re-thrown, never packaged as a Result.
     */
    suspend fun addToIgnoreList(ref: IgnoreRef): Result<Unit> {
        val source = project ?: return Result.failure(IllegalStateException("No project is open."))
        return try {
            withContext(dispatcher) {
                // When addIgnore returns false, check throws IllegalStateException. The catch
                // below logs it and returns it as a failure.
                check(source.addIgnore(ref.scope, ref.target)) { "No project is open." }
            }
            Result.success(Unit)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            AppLogger.e(TAG, "Couldn't add to the ignore list", failure)
            Result.failure(failure)
        }
    }

    /**
     * Unit id to its [UnitSource], from the suite's units when there is a suite, else the primary unit alone.
     * Units without a label, or for which [labelFormatter] yields nothing, are left out.
     */
    fun mapUnitsByName(strength: StrengthResult): Map<String, UnitSource> {
        val pairs =
            strength.suite?.units?.mapNotNull { unitRef ->
                unitRef.label?.let { label -> unitRef.id to label }
            }
                ?: listOf(strength.primary.id to strength.primary.id)
        // If two units share an id, toMap keeps the last one.
        return pairs.mapNotNull { (name, label) ->
            labelFormatter(label)?.let { formatted -> name to UnitSource.fromSource(label, formatted) }
        }.toMap()
    }

    /** True when a unit editor is available, which the suggested-step edit needs. */
    val hasUnitEditor: Boolean get() = unitEditor != null

    /**
     * Writes the suggested step [fix] for [check] into its unit through the unit editor, on [dispatcher].
     *
     * The step to touch is found in the check's recording by [FixStep.stepId]. The edit is refused when the
     * unit's current text no longer matches the hash taken when the check ran.
     */
    suspend fun applySuggestedStep(
        snapshot: RunSnapshot,
        check: CheckResult,
        fix: FixStep,
    ): Result<Unit> {
        val editUnit =
            unitEditor
                ?: return Result.failure(IllegalStateException("Units can't be edited here."))
        // The snapshot has no entry for this unit, so the check ran before this snapshot was
        // recorded.
        val unit =
            snapshot.unitsByName[check.unitId]
                ?: return Result.failure(IllegalStateException("This check is older than Apply fix: run it again."))
        val step =
            check.recording.steps.find { it.stepId == fix.stepId }
                ?: return Result.failure(IllegalStateException("Step ${fix.stepId} isn't in the check's recording."))
        val outcome =
            try {
                // The editor supplies the unit's current text to this lambda, so the hash check
                // runs against exactly what gets rewritten.
                withContext(dispatcher) { editUnit(unit.unitId) { source -> unit.applyIfUnchanged(source, step, fix) } }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                AppLogger.e(TAG, "Couldn't apply the suggested step", failure)
                return Result.failure(failure)
            }
        // A refused edit, such as a hash mismatch, comes back as a failed Result and is logged
        // only as a warning. Exceptions thrown by the editor were logged as errors above.
        outcome.onFailure { AppLogger.w(TAG, "Suggested step not applied: ${it.message}") }
        return outcome
    }

    /**
     * The hash check behind [applySuggestedStep]: the hash is taken of the text actually being edited, and
     * only a match proceeds. [FixStep.options] is handed to [StepApplier] verbatim.
     */
    private fun UnitSource.applyIfUnchanged(
        source: String,
        step: RecordedStep,
        fix: FixStep,
    ): Result<String> =
        if (UnitSource.sha256Hex(source) != sourceSha) {
            // A mismatch fails the edit instead of overwriting text the check never saw.
            Result.failure(IllegalStateException("The unit has changed since the check: run it again first."))
        } else {
            StepApplier.apply(source, step, fix.options)
        }

    private companion object {
        const val TAG = "MutationFixes"
    }
}
