package app.mutation

import java.io.File

object LogPathBuilder {
    /** The log path a failed run keeps: its earlier one while that file exists. */
    fun build(previous: String?): String? = previous?.takeIf { File(it).isFile }
}
