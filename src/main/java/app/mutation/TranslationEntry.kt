package app.mutation

/** What an observer of [TestRunStore.getSuites] reads of a lane: its status and its log. */
interface TranslationEntry {
    val status: LaneStatus
    val log: String
}
