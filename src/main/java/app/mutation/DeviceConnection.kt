package app.mutation

/** An open session with a device (or with no device when [serial] is null); its owner closes it. */
class DeviceConnection(val serial: String?) : AutoCloseable {
    @Volatile
    var isOpen: Boolean = true
        private set

    override fun close() {
        isOpen = false
    }
}
