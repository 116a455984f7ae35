package ge.devtool.app.a11y.scan

import app.mutation.DeviceTool
import app.mutation.UiHierarchy
import ge.devtool.app.a11y.model.AccessibilityFinding
import ge.devtool.app.a11y.model.AccessibilityFinding.ElementInfo
import ge.devtool.app.a11y.model.AccessibilityFinding.FindingType
import ge.devtool.app.a11y.model.AccessibilityFinding.Severity
import ge.devtool.app.a11y.model.AccessibilityScanResult
import ge.devtool.app.model.DevicePlatform
import java.util.Locale
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Captures a device's UI hierarchy through its UI tool ([DeviceTool]) and checks it against a few
 * WCAG 2.2 rules: accessible names, image descriptions, touch target size and text contrast.
 */
object AccessibilityScanner {
    private const val WCAG_VERSION = "2.2"
    private const val MIN_CONTRAST = 4.5

    /** The WCAG level of each criterion the rules check. */
    private val criterionLevel = mapOf("1.1.1" to "A", "4.1.2" to "A", "1.4.3" to "AA", "2.5.8" to "AA", "2.5.5" to "AAA")

    suspend fun scanAndroid(serial: String, onLog: (String) -> Unit): UiHierarchy? {
        val adb = DeviceTool.path(DevicePlatform.ANDROID)
        onLog("Dumping UI hierarchy of $serial")
        val output = DeviceTool.run(adb, "-s", serial, "exec-out", "uiautomator", "dump", "/dev/tty")
        if (output.isBlank()) return null
        // uiautomator bounds are pixels; the rules measure in dp (160 dpi).
        val density = DeviceTool.run(adb, "-s", serial, "shell", "wm", "density")
        val dpi = Regex("""density:\s*(\d+)""").findAll(density).lastOrNull()?.groupValues?.get(1)?.toInt()
            ?: error("no density in the answer to 'wm density': ${density.trim().take(200)}")
        return parse(output, dpi / 160f)
    }

    /** The iOS tool answers with its accessibility elements as JSON, frames in points; none counts as no hierarchy. */
    suspend fun scanIos(serial: String, onLog: (String) -> Unit): UiHierarchy? {
        val idb = DeviceTool.path(DevicePlatform.IOS)
        onLog("Describing UI of $serial")
        val output = DeviceTool.run(idb, "ui", "describe-all", "--udid", serial)
        return if (output.isBlank()) null else UiHierarchy.fromJson(output).takeIf { it.nodes.isNotEmpty() }
    }

    suspend fun scanHierarchy(hierarchy: UiHierarchy, onLog: (String) -> Unit): AccessibilityScanResult =
        withContext(Dispatchers.Default) {
            val findings = mutableListOf<AccessibilityFinding>()
            var checked = 0
            // Text without a background of its own is read against its nearest ancestor's.
            fun visit(node: UiHierarchy.Node, background: Int?) {
                checked++
                val bg = node.backgroundColor ?: background
                findings += check(node, bg, hierarchy.density)
                node.children.forEach { visit(it, bg) }
            }
            hierarchy.nodes.forEach { visit(it, null) }
            onLog("Checked $checked elements, ${findings.size} findings")
            AccessibilityScanResult(findings, score(findings), AccessibilityScanResult.WcagLevel(WCAG_VERSION, level(findings)))
        }

    private fun check(node: UiHierarchy.Node, background: Int?, density: Float) = buildList {
        fun add(type: FindingType, severity: Severity, criterion: String, title: String, fix: String) =
            add(AccessibilityFinding(type, severity, criterion, title, fix, ElementInfo(describe(node))))

        if (node.clickable && !hasName(node)) {
            add(FindingType.MISSING_LABEL, Severity.CRITICAL, "4.1.2", "Clickable element has no accessible name",
                "Give it a content description / accessibility label saying what it does")
        } else if (isImage(node) && node.label.isBlank()) {
            add(FindingType.MISSING_IMAGE_DESCRIPTION, Severity.LOW, "1.1.1", "Image has no description",
                "Describe the image, or mark it decorative so screen readers skip it")
        }
        val side = node.bounds?.let { minOf(it.width, it.height) / density }
        if (node.clickable && side != null && side > 0) {
            if (side < 24) add(FindingType.SMALL_TOUCH_TARGET, Severity.HIGH, "2.5.8", "Touch target smaller than 24×24 dp",
                "Enlarge the touch area to at least 48×48 dp")
            else if (side < 48) add(FindingType.SMALL_TOUCH_TARGET, Severity.MEDIUM, "2.5.5", "Touch target smaller than 48×48 dp",
                "Enlarge the touch area (padding or touch delegate) to at least 48×48 dp")
        }
        val fg = node.textColor
        if (node.text.isNotBlank() && fg != null && background != null) {
            val ratio = contrast(fg, background)
            if (ratio < MIN_CONTRAST) add(FindingType.LOW_CONTRAST, Severity.HIGH, "1.4.3",
                "Text contrast %.1f:1 is below 4.5:1".format(Locale.ROOT, ratio),
                "Darken the text or lighten the background to reach at least 4.5:1")
        }
    }

    /** A control is named by its own text or label, or by the text of what it contains. */
    private fun hasName(node: UiHierarchy.Node): Boolean =
        node.text.isNotBlank() || node.label.isNotBlank() || node.children.any(::hasName)

    private fun isImage(node: UiHierarchy.Node) = node.className.endsWith("Image") || node.className.endsWith("ImageView")

    private fun describe(node: UiHierarchy.Node) = listOfNotNull(
        node.className.substringAfterLast('.'),
        node.resourceId.takeIf { it.isNotBlank() }?.let { "#" + it.substringAfterLast('/') },
        node.text.takeIf { it.isNotBlank() }?.let { "\"$it\"" },
        node.bounds?.toString(),
    ).joinToString(" ")

    /** WCAG contrast ratio of two 0xRRGGBB colors, from 1 to 21. */
    private fun contrast(a: Int, b: Int): Double {
        fun luminance(rgb: Int): Double {
            fun channel(shift: Int): Double {
                val c = (rgb shr shift and 0xFF) / 255.0
                return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
            }
            return 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0)
        }
        val (hi, lo) = listOf(luminance(a), luminance(b)).sortedDescending()
        return (hi + 0.05) / (lo + 0.05)
    }

    /** 100 less a penalty per finding by severity, not below 0. */
    private fun score(findings: List<AccessibilityFinding>): Int =
        (100 - findings.sumOf { penalty(it.severity) }).coerceAtLeast(0)

    private fun penalty(severity: Severity): Int = when (severity) {
        Severity.CRITICAL -> 20; Severity.HIGH -> 10; Severity.MEDIUM -> 5; Severity.LOW -> 2; Severity.INFO -> 0
    }

    /** The highest level, up to AA (the level these rules aim at), none of whose criteria has a finding. */
    private fun level(findings: List<AccessibilityFinding>): String {
        val failed = findings.filter { it.severity != Severity.INFO }.mapNotNull { criterionLevel[it.wcagCriteria] }.toSet()
        return when { "A" in failed -> "below A"; "AA" in failed -> "A"; else -> "AA" }
    }

    /** An answer without any node counts as no hierarchy. */
    private fun parse(output: String, density: Float): UiHierarchy? {
        // uiautomator appends "UI hierchary dumped to: /dev/tty" after the XML.
        val start = output.indexOf("<")
        check(start >= 0 && output.contains("<hierarchy")) { "no UI hierarchy in the tool's answer: ${output.trim().take(200)}" }
        return UiHierarchy.fromXml(output.substring(start, output.lastIndexOf('>') + 1), density).takeIf { it.nodes.isNotEmpty() }
    }
}
