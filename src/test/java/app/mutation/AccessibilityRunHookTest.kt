/*
 * Runs the accessibility scan hook against a stub device tool and checks what it logs and saves.
 * Before each test, system properties point the adb and idb tool paths at one stub script, the
 * data dir at a temp folder, and a fourth property at the screen file. Each test writes a screen
 * dump to that file, calls runScan with a callback that collects every message, and asserts on the
 * collected lines and, for Android, on the saved JSON report. tearDown clears the same four
 * properties so none of them leak into later tests.
 */
package app.mutation

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class AccessibilityRunHookTest {
    @TempDir lateinit var dir: File
    /**
     * Every message the hook reports, in order; a null message is stored as an empty string so
     * later `in` checks still work.
     */
    private val lines = mutableListOf<String>()
    private val device = ConnectedDevice("emu-1", "Pixel", DevicePlatform.ANDROID)
    private val screen get() = File(dir, "screen")
    /**
     * setUp zips these names with their values by position and tearDown clears them, so both lists
     * must keep the same length and order.
     */
    private val props = listOf("devtool.adb", "devtool.idb", "devtool.dataDir", "devtool.env.DEVTOOL_STUB_HIERARCHY")

    // An unnamed 40x40 button and grey-on-grey text, as uiautomator prints it.
    private fun writeScreen(title: String) = screen.writeText(
        """<?xml version='1.0' encoding='UTF-8'?><hierarchy rotation="0">
        <node class="android.widget.FrameLayout" bounds="[0,0][1080,1920]" background-color="#888888">
          <node class="android.widget.ImageButton" resource-id="app:id/back" clickable="true" bounds="[0,0][40,40]"/>
          <node class="android.widget.TextView" text="$title" text-color="#777777" bounds="[0,100][500,160]"/>
        </node></hierarchy>UI hierchary dumped to: /dev/tty""",
    )

    @BeforeTest fun setUp() {
        val stub = File(System.getProperty("basedir") ?: ".", "stubs/device-tool").absolutePath
        // The stub is looked up under the `basedir` property when it is set, else under the
        // current directory; both tool paths get the same stub.
        props.zip(listOf(stub, stub, File(dir, "data").path, screen.path)).forEach { (k, v) -> System.setProperty(k, v) }
    }

    @AfterTest fun tearDown() = props.forEach { System.clearProperty(it) }

    /**
     * All Android scans share one step name, label, key and run id, so the report always lands at
     * run-1/Login_step.json under the data dir.
     */
    private suspend fun AccessibilityRunHook.scan() = runScan("Login step", "Login", "k", "run-1", device)

    @Test fun `scan logs summary and top issues and saves the report`() = runTest {
        writeScreen("Welcome")
        AccessibilityRunHook(this, { true }, { _, m -> lines += m.orEmpty() }).scan()
        // Lets any coroutine the hook started in the test scope finish before the lines and the
        // report file are checked.
        testScheduler.advanceUntilIdle()

        // The Welcome dump yields one Critical (unnamed clickable button), one High (1.3:1
        // contrast) and one Medium finding, and that mix scores 65%.
        assertTrue("   Score: 65% | WCAG: 2.2 below A" in lines, lines.joinToString("\n"))
        assertTrue(lines.any { "Critical: 1  🟠 High: 1  🟡 Medium: 1" in it && "Contrast: 1" in it })
        assertTrue("     🔴 Critical [4.1.2] Clickable element has no accessible name" in lines)
        assertTrue("       Element: ImageButton #back [0,0][40,40]" in lines)
        assertTrue("     🟠 High [1.4.3] Text contrast 1.3:1 is below 4.5:1" in lines)
        // The space in the step name "Login step" becomes '_' in the report's file name.
        val report = File(dir, "data/accessibility/run-1/Login_step.json").readText()
        assertTrue("\"label\": \"Login\"" in report && "LOW_CONTRAST" in report && "\"complianceScore\": 65" in report)
    }

    @Test fun `iOS scan reads the elements the tool answers as JSON`() = runTest {
        // An unnamed 30x30 pt button, and a named link 20.5 pt high.
        screen.writeText("""[{"type": "Application", "AXLabel": "Shop", "AXUniqueId": null, "frame": {"x": 0, "y": 0, "width": 390, "height": 844}},
            {"type": "Button", "AXLabel": null, "AXUniqueId": "cart", "frame": {"x": 350, "y": 40, "width": 30, "height": 30}},
            {"type": "Link", "AXLabel": "Terms", "AXUniqueId": "", "frame": {"x": 20, "y": 800, "width": 60, "height": 20.5}}]""")
        // Bounds are printed as x,y to x+width,y+height, so the link's bottom edge is 800 + 20.5
        // and shows as 821. The button appears in two element lines, so it carries two of the
        // three findings and the link carries one.
        AccessibilityRunHook(this, { true }, { _, m -> lines += m.orEmpty() }).runScan("Cart", "Cart", "k", "run-1", ConnectedDevice("sim-1", "iPhone", DevicePlatform.IOS))
        assertTrue("   Checked 3 elements, 3 findings" in lines && "   Score: 65% | WCAG: 2.2 below A" in lines, lines.joinToString("\n"))
        assertEquals(listOf("Button #cart [350,40][380,70]", "Link [20,800][80,821]", "Button #cart [350,40][380,70]"),
            lines.filter { it.startsWith("       Element: ") }.map { it.removePrefix("       Element: ") })
        assertTrue("     🟠 High [2.5.8] Touch target smaller than 24×24 dp" in lines && "     🟡 Medium [2.5.5] Touch target smaller than 48×48 dp" in lines)
    }

    /**
     * The second scan sees the same dump, logs "Screen unchanged" and writes no report. The third
     * scan sees new text and reports again, which gives two reports in all.
     */
    @Test fun `unchanged screen is skipped and a changed one scanned`() = runTest {
        val hook = AccessibilityRunHook(this, { true }, { _, m -> lines += m.orEmpty() })
        writeScreen("Welcome")
        hook.scan()
        hook.scan()
        writeScreen("Signed in")
        hook.scan()
        assertEquals(1, lines.count { "Screen unchanged" in it }, lines.joinToString("\n"))
        assertEquals(2, lines.count { it.startsWith("── ♿ Accessibility Report") })
    }

    /**
     * No screen file is written, so the stub exits with code 1; runScan still returns normally and
     * logs the capture failure.
     */
    @Test fun `failing capture is logged`() = runTest {
        AccessibilityRunHook(this, { true }, { _, m -> lines += m.orEmpty() }).scan()
        assertTrue(lines.any { it.startsWith("♿ Screen capture failed: device-tool exited with code 1") }, lines.joinToString("\n"))
    }
}
