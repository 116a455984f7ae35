/*
 * Finds a chain in the suite store by name and prepares it for running on a given platform. Both
 * lookups query ChainRegistry with a single CHAIN clause and keep only the first match. findChain
 * builds its context with false, while resolveUnit builds it with true and opens a connection from
 * it. On success the connection passes to the caller inside the StrengthResult; on failure it is
 * closed here.
 */
package app.mutation

import ge.devtool.app.model.DevicePlatform

/** Looks up chains and resolves a chain's project path for a platform. */
class ChainResolver(
    private val storeProvider: () -> SuiteStore,
    private val contextFactory: (loadPaths: Boolean) -> ChainRegistry.ChainContext,
    private val platformLabel: (DevicePlatform) -> String,
) {
    fun findChain(chain: String): LookupResult? = queryChains(chain, contextFactory(false))

    private fun queryChains(chain: String, context: ChainRegistry.ChainContext): LookupResult? =
        ChainRegistry.find(
            storeProvider(),
            listOf(QueryClause(QueryField.CHAIN, chain)),
            context,
        ).firstOrNull()

    /**
     * runCatching turns any failure, including the error and require in buildUnit, into a failed
     * Result. The inner catch first closes the connection so it is not left open.
     */
    fun resolveUnit(chain: String, platform: DevicePlatform): Result<StrengthResult> = runCatching {
        val context = contextFactory(true)
        val connection = context.openConnection()
        try {
            buildUnit(chain, platform, context, connection)
        } catch (t: Throwable) {
            connection?.close()
            throw t
        }
    }

    private fun buildUnit(
        chain: String,
        platform: DevicePlatform,
        context: ChainRegistry.ChainContext,
        connection: DeviceConnection?,
    ): StrengthResult {
        val found = queryChains(chain, context) ?: error("No chain $chain")
        require(found.units.isNotEmpty()) { "${found.chainName} has no units" }
        // Uses the first unit whose target resolves for the platform. If none resolves, the
        // platform label is used, and a blank label gives null.
        val projectPath = found.units.firstNotNullOfOrNull { PlatformMatcher.resolve(it.target, platform) }
            ?: platformLabel(platform).ifBlank { null }
        val step = ChainStep(
            chain = chain,
            unit = null,
            label = found.chainName,
            timing = "",
        )
        return StrengthResult(step, projectPath, found.toSuite(), connection)
    }
}
