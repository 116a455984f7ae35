package app.mutation

import java.io.File

/** The open project, a folder whose ignore list is the file `.mutation-ignore`, one "scope<TAB>target" a line. */
class ScenarioSource(val dir: File) {
    private val ignoreFile get() = File(dir, ".mutation-ignore")

    fun probe(): DeviceProbe = DeviceProbe(
        if (!ignoreFile.isFile) emptyList()
        else ignoreFile.readLines().filter { '\t' in it }.map { IgnoreRef(it.substringBefore('\t'), it.substringAfter('\t')) },
    )

    /** Adds the entry unless it is there already; false when the project folder is gone. */
    fun addIgnore(scope: String, target: String): Boolean {
        if (!dir.isDirectory) return false
        if (IgnoreRef(scope, target) !in probe().entries) ignoreFile.appendText("$scope\t$target\n")
        return true
    }
}
