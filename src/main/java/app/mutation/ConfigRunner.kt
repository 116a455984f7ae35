package app.mutation

import ge.devtool.app.model.ConnectedDevice
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Runs a block with a device config profile applied to the device, restoring the earlier settings after it. */
class ConfigRunner(private val sessionFactory: SessionFactory) {
    suspend fun <T> run(
        device: ConnectedDevice,
        profile: SuiteStore.DeviceProfile,
        log: (String) -> Unit,
        block: suspend () -> T,
    ): T {
        val previous = profile.settings.keys.associateWith { sessionFactory.read(device, it) }
        try {
            profile.settings.forEach { (key, value) -> sessionFactory.write(device, key, value) }
            log("⚙ Device config \"${profile.name}\" applied on ${device.displayName}")
            return block()
        } finally {
            // A stopped run restores the device too; a setting that had no value is deleted again.
            withContext(NonCancellable) {
                previous.forEach { (key, value) ->
                    if (value == null) sessionFactory.delete(device, key) else sessionFactory.write(device, key, value)
                }
            }
            log("⚙ Device config \"${profile.name}\" restored")
        }
    }
}
