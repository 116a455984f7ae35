package ge.devtool.app.a11y.model

import kotlinx.serialization.Serializable

/** The outcome of one screen's accessibility scan: its findings, a 0–100 score and the WCAG level it reaches. */
@Serializable
data class AccessibilityScanResult(
    val findings: List<AccessibilityFinding>,
    val complianceScore: Int,
    val wcagLevel: WcagLevel,
) {
    val criticalCount: Int get() = count(AccessibilityFinding.Severity.CRITICAL)
    val highCount: Int get() = count(AccessibilityFinding.Severity.HIGH)
    val mediumCount: Int get() = count(AccessibilityFinding.Severity.MEDIUM)
    val lowCount: Int get() = count(AccessibilityFinding.Severity.LOW)

    private fun count(severity: AccessibilityFinding.Severity) = findings.count { it.severity == severity }

    /** A WCAG version ("2.2") and conformance level ("A", "AA", ...). */
    @Serializable
    data class WcagLevel(val version: String, val level: String)
}
