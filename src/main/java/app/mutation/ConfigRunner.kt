package app.mutation

import ge.devtool.app.model.ConnectedDevice

/** Runs a block with a device config profile applied to the device, restoring the earlier settings after it. */
class ConfigRunner(private val sessionFactory: SessionFactory) {
    suspend fun <T> run(
        device: ConnectedDevice,
        profile: SuiteStore.DeviceProfile,
        log: (String) -> Unit,
        block: suspend () -> T,
    ): T {
        val previous = profile.settings.keys.associateWith { sessionFactory.read(device, it) }
        profile.settings.forEach { (key, value) -> sessionFactory.write(device, key, value) }
        log("⚙ Device config \"${profile.name}\" applied on ${device.displayName}")
        try {
            return block()
        } finally {
            previous.forEach { (key, value) -> sessionFactory.write(device, key, value.orEmpty()) }
            log("⚙ Device config \"${profile.name}\" restored")
        }
    }
}
