/*
 * Builds a mutation-mode RunSuite. Each secondary step becomes one unit with its own config and
 * script. The primary step at the same index supplies the unit's tag and source. All units are
 * grouped under the request's id and diagram.
 */
package app.mutation

object MutationPlanFactory {
    fun createPlan(
        requestContext: RequestContext,
        primary: List<ChainStep>,
        secondary: List<ChainStep>
    ): RunSuite {
        // primary needs at least as many steps as secondary, or primary[i] throws
        // IndexOutOfBoundsException. Any extra primary steps are ignored. For request "r", index 0
        // and step "s", the unit id is "r__0__s".
        val units = secondary.indices.map { i ->
            val secStep = secondary[i]
            val primStep = primary[i]
            UnitCase(
                suiteUnit = SuiteUnit(
                    id = "${requestContext.id}__${i}__${primStep.id}",
                    config = secStep.config,
                    script = secStep.script,
                    type = requestContext.diagramId,
                    tag = primStep.id
                ),
                source = requestContext.sourceFor(i, primStep.id)
            )
        }

        val suiteGroup = UnitGroup(
            id = requestContext.id,
            diagramId = requestContext.diagramId,
            name = requestContext.name,
            units = units,
            sourceAllNodes = requestContext.sourceAllNodes
        )

        return RunSuite(
            mode = RunMode.MUTATION,
            startUnitId = requestContext.id,
            diagramId = requestContext.diagramId,
            unitGroup = suiteGroup
        )
    }
}
