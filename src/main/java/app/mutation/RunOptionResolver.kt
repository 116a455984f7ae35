package app.mutation

/** Run options of a command: the alternatives of its `--app a|b|c` option. */
object RunOptionResolver {
    private val appOption = Regex("""--app\s+(\S+)""")

    /** The app of option [index]; the first one when there is no such option, "" when the command has none. */
    fun of(command: String, index: Int): String {
        val options = appOption.find(command)?.groupValues?.get(1)?.split('|') ?: return ""
        return options.getOrElse(index) { options.first() }
    }
}
