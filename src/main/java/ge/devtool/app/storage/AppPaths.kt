package ge.devtool.app.storage

import java.io.File

/**
 * Where the program keeps its files. The data dir is the setting `devtool.dataDir` (system
 * property) or `DEVTOOL_DATA_DIR` (environment), else `.devtool` in the user's home.
 */
object AppPaths {
    val dataDir: File
        get() = File(
            System.getProperty("devtool.dataDir")
                ?: System.getenv("DEVTOOL_DATA_DIR")
                ?: File(System.getProperty("user.home"), ".devtool").path,
        )

    /** A workspace keeps its own data in `.devtool` inside it. */
    fun dataDirFor(workspaceDir: String): File = File(workspaceDir, ".devtool")

    /** One folder a target under the data dir; characters unsafe in a file name become '_'. */
    fun dirFor(targetId: String): File = File(dataDir, "targets/" + targetId.replace(Regex("[^A-Za-z0-9._-]"), "_"))
}
