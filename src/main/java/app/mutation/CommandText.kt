/*
 * Decides whether a command counts as blank: null, empty or whitespace only.
 */
package app.mutation

object CommandText {
    fun isBlankValue(command: String?): Boolean = command.isNullOrBlank()
}
