package app.mutation

import ge.devtool.app.model.DevicePlatform

/**
 * Target specs: comma-separated app ids, each either plain ("com.a") or for one platform
 * ("android:com.a", "ios:com.b"). A spec whose ids are all for one platform is pinned to it.
 * Text with anything but app ids in it (a command, say) is no spec and matches nothing.
 */
object PlatformMatcher {
    private val appOption = Regex("""(--app\s+)(\S+)""")
    private val appId = Regex("""[^\s"'$]+""")

    private fun entries(target: String): List<Pair<DevicePlatform?, String>> {
        val all = target.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { entry ->
            val platform = DevicePlatform.entries.firstOrNull { entry.startsWith(it.name + ":", ignoreCase = true) }
            platform to if (platform == null) entry else entry.substring(platform.name.length + 1)
        }
        return if (all.all { appId.matches(it.second) }) all else emptyList()
    }

    /** The id for [platform]: an id for that platform first, else a plain one. */
    fun match(target: String, platform: DevicePlatform): String? {
        val all = entries(target)
        return all.firstOrNull { it.first == platform }?.second ?: all.firstOrNull { it.first == null }?.second
    }

    /** The id given for [platform] explicitly, if any. */
    fun resolve(target: String, platform: DevicePlatform): String? = entries(target).firstOrNull { it.first == platform }?.second

    fun pinnedPlatform(target: String): DevicePlatform? =
        entries(target).map { it.first }.distinct().singleOrNull()

    fun supports(target: String, platform: DevicePlatform): Boolean = match(target, platform) != null

    fun platformFor(target: String, platform: DevicePlatform): DevicePlatform = pinnedPlatform(target) ?: platform

    /** The command with its white space collapsed. */
    fun normalize(command: String): String = command.trim().replace(Regex("""\s+"""), " ")

    /** The command with the app of its `--app` option swapped for [appId]. */
    fun replace(command: String, appId: String): String =
        appOption.replace(normalize(command)) { it.groupValues[1] + appId }
}
