/*
 * Builds fixed-format run names from a platform and physical flag, a branch, or an app id.
 */
package app.mutation

import ge.devtool.app.model.DevicePlatform

object ParallelRunNames {
    fun runName(platform: DevicePlatform, physical: Boolean): String =
        "__parallel_run___${platform.name.lowercase()}" + if (physical) "_physical" else ""

    fun regressionName(branch: String): String = "${branch}_regression"

    /**
     * Colons and hyphens in the app id become underscores.
     */
    fun devRunName(appId: String): String = "__parallel_run___dev_${appId.replace(":", "_").replace("-", "_")}"
}
