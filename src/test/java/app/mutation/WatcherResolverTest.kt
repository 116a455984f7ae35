/*
 * Covers sessions and watchers. A SessionRunner pins a language and keeps the test data its units
 * resolved, and that data can be restored into a new session. A controller scenario's watchers are
 * checked one by one: unusable ones are reported in the scenario's lane, and the targets of the
 * usable ones reach the steps through DEVTOOL_WATCHERS.
 */
package app.mutation

import ge.devtool.app.model.DevicePlatform.ANDROID
import kotlin.test.*
import kotlinx.coroutines.runBlocking

class WatcherResolverTest : Rig() {
    @Test fun `a session pins its language and keeps the test data its units resolved`() {
        val conn = DeviceConnection("emu-1")
        // The environment offers the languages en and de, and every connection request returns
        // conn.
        val sessions = SessionRunner({ store.suites.value }, { null }, { RunEnvironment(ANDROID, languages = setOf("en", "de")) },
            { conn }, { "" }, settings = LazyCurrentTranslations { store.steps.value })
        unit("greet", command = "say \${language} on \${device}")
        val steps = listOf(ChainStep(unit = "greet"))
        val request = RequestContext("s", "S")
        sessions.openSession("de", null)
        // runEach returns one Result per step; a step naming no unit fails on its own while greet
        // still resolves.
        val each = sessions.runEach(request, steps, steps + ChainStep(unit = "bad"), sessions.connection(), device)
        // ${language} takes the pinned language and ${device} the device serial.
        assertEquals(listOf("say de on emu-1", "bad has no unit"), each.map { it.getOrNull()?.script ?: it.exceptionOrNull()?.message })
        sessions.runWatchers(request, steps, conn, device)
        val state = sessions.getState()!!
        // Resolved values are kept per unit.
        assertEquals(mapOf("greet" to mapOf("language" to "de", "device" to "emu-1")), state.translations)

        sessions.closeSession()
        assertFalse(conn.isOpen)
        sessions.openSession("fr", null)
        // applyState restores the saved data unchanged even under an unsupported pin; the language
        // check fails only when watchers run.
        sessions.applyState(state)
        assertEquals(state, sessions.getState())
        assertEquals("Pinned language: fr isn't one of the app's languages [en, de]",
            assertFailsWith<IllegalStateException> { sessions.runWatchers(request, steps, null, device) }.message)
    }

    @Test fun `watchers that can't be used are reported, the others reach the steps`() = runBlocking {
        unit("login", command = "echo watching \$DEVTOOL_WATCHERS")
        unit("popup", command = "dismiss \${token}")
        unit("banner", command = "close")
        unit("blank")
        // Popup and Blank get empty targets, and Banner gets com.ads.
        store.steps.value += listOf("Popup" to "", "Banner" to "com.ads", "Blank" to "").map { (l, t) -> ChainStep(unit = l.lowercase(), label = l, target = t) }
        scenario("s", "login", watchers = listOf("lib/ghost", "popup", "banner", "blank"))
        control.startSession("s")
        idle()
        // ghost, from lib/ghost, has no unit, Popup's ${token} doesn't resolve and Blank has no
        // target; Banner is not reported.
        assertEquals(listOf(
            "⚠️ watcher ghost isn't used: its unit is missing",
            "⚠️ watcher Popup isn't used: its test data doesn't resolve: No value for \${token} in Popup",
            "⚠️ watcher Blank isn't used: Blank has no target to watch",
        ), run.lanes.getValue("s").log.lines())
        // Only Banner's target reaches the step's environment.
        assertEquals("watching com.ads", run.lanes.getValue("0:login").log.lines().first())
    }
}
