/*
 * Builds a TranslationRepository over a fixed store of four units and three chains, with an
 * Android device, an iOS device and an environment callback that counts its calls. The tests check
 * how a chain becomes a RunSuite for a platform. The target is picked by platform prefix, ${...}
 * placeholders are filled from the device, app id, store values and chain name, and item labels
 * come from the mappings. They also check which platforms a chain supports.
 */
package app.mutation

import app.mutation.SuiteStore.Chain
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform.ANDROID
import ge.devtool.app.model.DevicePlatform.IOS
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class TranslationRepositoryTest {
    /**
     * A target is either comma-separated "platform:appId" pairs or a bare app id used on every
     * platform.
     */
    private val units = listOf(
        StepSpec("login", command = "test --app \${appId} -d \${serial} \${user}", target = "android:com.a,ios:com.b"),
        StepSpec("pay", title = "Pay", command = "pay \${platform} \${scope}", target = "com.c"),
        StepSpec("ios-only", command = "x", target = "ios:com.i"),
        StepSpec("droid", target = "android:com.d"),
    )
    /**
     * "empty" lists a unit id that is absent from units.
     */
    private val store = SuiteStore(
        suites = units,
        steps = listOf(ChainStep(key = "user", value = "ann")),
        chains = listOf(
            Chain("checkout", steps = listOf("login", "pay")),
            Chain("pinned", steps = listOf("pay", "login", "ios-only", "droid")),
            Chain("empty", steps = listOf("gone")),
        ),
        itemMappings = listOf(SuiteStore.ItemMapping("login", "Sign in")),
    )
    private var detections = 0
    /**
     * The environment callback counts detections; the other lambdas supply the active app id, the
     * unit list and a fixed unit, units[1].
     */
    private fun repo(env: RunEnvironment = RunEnvironment(ANDROID)) = TranslationRepository(
        store,
        DeviceRegistry(listOf(ConnectedDevice("emu-1", "Pixel", ANDROID), ConnectedDevice("sim-1", "iPhone", IOS))),
        { "com.active" }, { store.suites.value }, { units[1] }, { detections++; env },
    )
    private val repo = repo()

    /**
     * Renders each unit as id|label|target|script, for compact comparison.
     */
    private fun RunSuite?.show() = this!!.units.map { "${it.id}|${it.label}|${it.target}|${it.script}" }

    @Test fun `a stored chain plans for a platform with its items, detecting each device once`() {
        val plan = repo.planFor(TargetKind.UI, "checkout", ANDROID)
        // ${appId} takes the active app id rather than the unit target, ${serial} the Android
        // serial, ${user} the store value, ${platform} "Android" and ${scope} the chain name.
        assertEquals(
            listOf("login|Sign in|com.a|test --app com.active -d emu-1 ann", "pay|Pay|com.c|pay Android checkout"),
            plan.show(),
        )
        assertEquals(RunMode.UI, plan!!.mode)
        assertEquals(listOf(UnitItem("login", "Sign in"), UnitItem("pay", "Pay")), repo.listEntries(TargetKind.UI, "checkout"))
        // login is pinned to both platforms and pay has a bare target, so the chain supports both.
        assertEquals(setOf(ANDROID, IOS), repo.supportedPlatforms(TargetKind.UI, "checkout"))

        repo.planFor(TargetKind.UI, "checkout", ANDROID)
        // The second plan reuses the detected environment, so detection has run once.
        assertEquals(1, detections)
        // withOptions with a connection detects again, while the original repository keeps its
        // cached environment.
        repo.withOptions(DeviceConnection("emu-1")).planFor(TargetKind.UI, "checkout", ANDROID)
        assertEquals(2, detections)
        repo.planFor(TargetKind.UI, "checkout", ANDROID)
        assertEquals(2, detections)
    }

    @Test fun `the first pinned unit limits platforms, a bad language pin fails and an empty suite is skipped`() {
        // pay and login fit both platforms, so ios-only, the first unit pinned to one platform,
        // decides; droid's Android pin is not applied.
        assertEquals(setOf(IOS), repo.supportedPlatforms(TargetKind.UI, "pinned"))
        // In API kind the name is a single unit id.
        assertEquals(setOf(IOS), repo.supportedPlatforms(TargetKind.API, "ios-only"))
        // A chain whose only unit is missing plans to null and has no entries or platforms.
        assertNull(repo.planFor(TargetKind.UI, "empty", ANDROID))
        assertEquals(emptyList(), repo.listEntries(TargetKind.UI, "empty"))
        assertEquals(emptySet(), repo.supportedPlatforms(TargetKind.UI, "empty"))
        // deviceLanguage "fr" is not among the app's languages ["en"], so planning throws.
        val french = repo(RunEnvironment(ANDROID, values = mapOf("deviceLanguage" to "fr"), languages = setOf("en")))
        val e = assertFailsWith<IllegalStateException> { french.planFor(TargetKind.UI, "checkout", ANDROID) }
        assertEquals("Pinned language: fr isn't one of the app's languages [en]", e.message)
    }

    @Test fun `API mode runs each item alone and every step is bound to the plan's platform`() {
        val ui = repo.planFor(TargetKind.UI, "checkout", IOS)
        assertEquals(
            listOf("login|Sign in|com.b|test --app com.active -d sim-1 ann", "pay|Pay|com.c|pay iOS checkout"),
            ui.show(),
        )
        val api = repo.planFor(TargetKind.API, "checkout", IOS)
        // An API plan holds the same units as the UI plan and differs only in mode.
        assertEquals(ui.show(), api.show())
        assertEquals(RunMode.API, api!!.mode)
        assertEquals(listOf("ios-only|ios-only|com.i|x"), repo.planFor(TargetKind.API, "ios-only", IOS).show())
    }
}
