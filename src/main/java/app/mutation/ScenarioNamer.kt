package app.mutation

import ge.devtool.app.model.DevicePlatform

/** Names the app a scenario run launched. */
object ScenarioNamer {
    /** The app of the target at [lastIndex] (the last target given when there is no such step), matched for [platform]; else [fallback]. */
    fun build(targets: List<String?>, lastIndex: Int?, platform: DevicePlatform, fallback: String): String {
        val target = lastIndex?.let { targets.getOrNull(it) } ?: targets.lastOrNull { !it.isNullOrBlank() }
        return target?.let { PlatformMatcher.match(it, platform) } ?: fallback
    }

    /** The app named by the previous run, else [fallback]. */
    fun pick(previous: String?, fallback: String): String = previous ?: fallback
}
