package ge.devtool.app.model

/** A device the tool sees: its serial (UDID on iOS), the name shown for it and its platform. */
data class ConnectedDevice(
    val serial: String,
    val displayName: String,
    val platform: DevicePlatform,
    val isPhysicalIos: Boolean = false,
    val isOnline: Boolean = true,
)
