/*
 * Checks UnitIdAssigner: it assigns ids to a plan and its nested child groups, and parses the
 * indices back.
 */
package app.mutation

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class UnitIdTest {
    private val steps = listOf(ChainStep(unit = "login"), ChainStep(unit = "pay"))
    /**
     * A plan with login and pay, created from a request named Checkout.
     */
    private val plan = MutationPlanFactory.createPlan(RequestContext("r1", "Checkout"), steps, steps)

    @Test fun `every unit of a plan and its sub-suites gets an id that parses back`() {
        val deep = UnitGroup("g", units = listOf(UnitCase(SuiteUnit("s", label = "Log_out now"))))
        // Nests a group two child levels down, so that deep units are numbered too.
        val suite = plan.copy(childGroup = ChildGroup(listOf(ChildGroup.Entry("sub", childGroup = ChildGroup(listOf(ChildGroup.Entry("deep", deep)))))))
        val ids = UnitIdAssigner.assignUnitIds(1, "Check out", suite)
        // The suite id is the index padded to three digits, then the name with spaces turned into
        // hyphens.
        assertEquals("001_Check-out", ids.id)
        val unitIds = ids.units.map { it.displayId!! }
        // One counter runs across the plan and its child groups, and underscores and spaces in
        // labels become hyphens.
        assertEquals(listOf("001_000_login", "001_001_pay", "001_002_Log-out-now"), unitIds)
        assertEquals(listOf(1 to 0, 1 to 1, 1 to 2), unitIds.map { UnitIdAssigner.parseIndex(it) to UnitIdAssigner.parseUnitIndex(it) })
        // An index above 999 is kept in full, not cut to three digits.
        assertEquals("1000_000_login", UnitIdAssigner.assignUnitIds(1000, "x", plan).units[0].displayId)
    }

    @Test fun `shared keys are refused and malformed ids read as null`() {
        // Two units that share a key make assignment throw IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { UnitIdAssigner.assignUnitIds(0, "x", plan.mapUnits { it.copy(key = "k") }) }
        // A non-numeric index, or a missing unit index, parses to null.
        assertEquals(listOf(null, null), listOf(UnitIdAssigner.parseIndex("x_000_a"), UnitIdAssigner.parseUnitIndex("001_a")))
    }
}
