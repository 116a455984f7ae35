package app.mutation

/** Turns a live lane log into its archived form. */
object TranslationMapper {
    /**
     * Lines still marked in progress (⏳) become ✅ when the lane completed, else 🔲 (never
     * finished).
     */
    fun translate(log: String, status: Boolean): String = log.replace("⏳", if (status) "✅" else "🔲")
}
