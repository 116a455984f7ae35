package ge.devtool.app.a11y.model

import kotlinx.serialization.Serializable

/** One accessibility problem found on a screen, with the WCAG success criterion it fails and how to fix it. */
@Serializable
data class AccessibilityFinding(
    val type: FindingType,
    val severity: Severity,
    /** Success criterion number, e.g. "1.1.1". */
    val wcagCriteria: String,
    val title: String,
    val recommendation: String,
    val elementInfo: ElementInfo? = null,
) {
    @Serializable
    enum class FindingType { MISSING_LABEL, MISSING_IMAGE_DESCRIPTION, SMALL_TOUCH_TARGET, LOW_CONTRAST }

    /** Declared from most to least severe; reports sort by this order. */
    @Serializable
    enum class Severity(val label: String) {
        CRITICAL("🔴 Critical"),
        HIGH("🟠 High"),
        MEDIUM("🟡 Medium"),
        LOW("🟢 Low"),
        INFO("ℹ️ Info"),
    }

    /** The element a finding is about, as shown to the reader (class, id or text, bounds). */
    @Serializable
    data class ElementInfo(val displayLabel: String)
}
