/*
 * Runs an accessibility check for one run step: it checks that the feature is on and a device
 * exists, captures the UI hierarchy through the ScanBackend, and hashes the hierarchy's signature
 * to spot a repeat of the last scanned screen. It then analyses the hierarchy, writes a summary to
 * the run log and saves the report without waiting. lastFingerprint is the only mutable field and
 * is shared across calls. reset clears it, so the next scan is compared against no earlier screen.
 * Each early exit logs its reason and returns without changing the fingerprint.
 */
package app.mutation

import ge.devtool.app.a11y.model.AccessibilityFinding
import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.storage.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Captures the device's UI hierarchy, skips re-scans of an unchanged screen, runs the accessibility analysis,
 * **prints the summary** to the run log and saves the report in the background. The scan backend is injectable.
 */
class AccessibilityRunHook(
    private val scope: CoroutineScope,
    private val isEnabled: () -> Boolean,
    private val log: (String?, String?) -> Unit,
    private val store: ScanBackend = ScanBackend.Default,
) {
    /**
     * Hash of the last screen whose analysis succeeded. It stays unchanged after a failed capture
     * or analysis.
     */
    private var lastFingerprint: String? = null

    fun reset() { lastFingerprint = null }

    suspend fun runScan(stepName: String, label: String, logKey: String, runId: String, device: ConnectedDevice?) {
        if (!isEnabled()) { log(logKey, "♿ Accessibility report skipped (accessibility plugin not enabled)"); return }
        if (device == null) { log(logKey, "♿ Accessibility report skipped (run has no device)"); return }
        log(logKey, "♿ Capturing screen state…")
        // Cancellation is rethrown so the calling coroutine still stops. Any other exception
        // becomes one log line and ends this scan.
        val hierarchy = try {
            store.scanDevice(device) { log(logKey, "   $it") }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { log(logKey, "♿ Screen capture failed: ${e.message}"); return }
        if (hierarchy == null) { log(logKey, "♿ No UI hierarchy available — skipping scan"); return }

        // The hash is taken from the hierarchy's signature, not from the hierarchy itself. Two
        // captures with equal signatures count as the same screen.
        val fingerprint = ScreenHasher.hash(hierarchy.signature())
        if (ScreenHasher.matches(lastFingerprint, fingerprint)) {
            log(logKey, "♿ Screen unchanged — skipping duplicate accessibility scan"); return
        }

        // The blank line and heading set the report apart in the run log. Skip messages above are
        // written without them.
        log(logKey, "")
        log(logKey, "── ♿ Accessibility Report: $label ──")
        val result = try {
            store.scanHierarchy(hierarchy) { log(logKey, "   $it") }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { log(logKey, "   ❌ Analysis error: ${e.message}"); return }

        printSummary(logKey, result)
        // The save runs in its own coroutine on scope, so runScan returns right after the summary.
        // A save failure goes only to AppLogger, never to the run log.
        scope.launch {
            try {
                store.saveReport(runId, stepName, label, result)
            } catch (e: Exception) {
                AppLogger.e("AccessibilityRunHook", "couldn't save accessibility report for step $stepName", e)
            }
        }
        // Set once analysis has succeeded, even though the save may still be running or may later
        // fail.
        lastFingerprint = fingerprint
    }

    private fun printSummary(logKey: String?, result: AccessibilityScanResult) {
        log(logKey, "   Score: ${result.complianceScore}% | WCAG: ${result.wcagLevel.version} ${result.wcagLevel.level}")
        val contrast = result.findings.count { it.type == AccessibilityFinding.FindingType.LOW_CONTRAST }
        log(logKey, "   🔴 Critical: ${result.criticalCount}  🟠 High: ${result.highCount}  " +
            "🟡 Medium: ${result.mediumCount}  🟢 Low: ${result.lowCount}  🎨 Contrast: $contrast")
        // INFO findings are dropped, the rest are sorted by severity ordinal, and at most five are
        // shown. With seven non-INFO findings, only the first five after sorting are listed. The
        // sort is stable, so findings of equal severity keep their original order.
        val issues = result.findings.filter { it.severity != AccessibilityFinding.Severity.INFO }
            .sortedWith(SeverityComparator()).take(5)
        if (issues.isNotEmpty()) {
            log(logKey, "   Top issues:")
            issues.forEach { f ->
                log(logKey, "     ${f.severity.label} [${f.wcagCriteria}] ${f.title}")
                val label = f.elementInfo?.displayLabel
                if (!label.isNullOrBlank()) log(logKey, "       Element: $label")
                log(logKey, "       → ${f.recommendation}")
            }
        }
        log(logKey, "── ♿ End Accessibility Report ──")
        log(logKey, "")
    }

    /**
     * Orders findings by enum ordinal alone, so the display order follows the declaration order of
     * Severity.
     */
    private class SeverityComparator : Comparator<AccessibilityFinding> {
        override fun compare(a: AccessibilityFinding, b: AccessibilityFinding): Int =
            a.severity.ordinal.compareTo(b.severity.ordinal)
    }
}
