package app.mutation

import ge.devtool.app.model.DevicePlatform
import kotlinx.serialization.Serializable

/**
 * A step of a scenario or chain. It runs [unit] (or its own [script]) against [target], a target
 * spec of app ids such as "android:com.a,ios:com.b" (see [PlatformMatcher]). A step with a [key]
 * holds test data: `${key}` in a command resolves to its [value].
 */
@Serializable
data class ChainStep(
    val chain: String = "",
    val unit: String? = null,
    val label: String = "",
    val timing: String = "",
    val id: String = unit ?: chain,
    val name: String = label,
    val target: String = "",
    val appId: String? = null,
    val platform: DevicePlatform? = null,
    val config: String? = null,
    val script: String? = null,
    val key: String? = null,
    val value: String? = null,
)
