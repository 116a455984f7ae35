/*
 * Maps Android to its display label; every other platform gets iOS.
 */
package app.mutation

import ge.devtool.app.model.DevicePlatform

fun platformLabel(platform: DevicePlatform): String =
    if (platform == DevicePlatform.ANDROID) "Android" else "iOS"
