package app.mutation

/** Binds a watcher to the target its data resolved to. */
sealed interface WatcherBinding {
    data class Bound(val id: String, val target: String) : WatcherBinding

    data class Failed(val message: String) : WatcherBinding

    companion object {
        fun create(id: String, label: String, target: String): WatcherBinding =
            if (target.isBlank()) Failed("$label has no target to watch") else Bound(id, target)
    }
}
