package app.mutation

/** Run options of a command: the alternatives of its `--app a|b|c` option. */
object RunOptionResolver {
    private val appOption = Regex("""--app\s+(\S+)""")

    /** The app of option [index]; the first one when there is no such option, "" when the command has none. */
    fun of(command: String, index: Int): String {
        val options = appOption.find(command)?.groupValues?.get(1)?.split('|') ?: return ""
        return options.getOrElse(index) { options.first() }
    }

    /** [command] with its default option (the first) when its `--app` still lists alternatives, else as it is. */
    fun withDefault(command: String): String =
        appOption.replace(command) { m -> if ('|' in m.groupValues[1]) "--app " + of(m.value, 0) else m.value }
}
