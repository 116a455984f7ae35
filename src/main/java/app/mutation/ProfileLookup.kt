package app.mutation

import ge.devtool.app.model.DevicePlatform

object ProfileLookup {
    /** The test data a device and app give a run: `${platform}`, `${serial}` and `${appId}`. */
    fun lookup(serial: String?, platform: DevicePlatform, appId: String?): Map<String, String> =
        listOfNotNull("platform" to platformLabel(platform), serial?.let { "serial" to it }, appId?.let { "appId" to it }).toMap()
}
