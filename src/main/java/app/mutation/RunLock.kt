package app.mutation

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Lets one block at a time run; the others wait their turn. */
class RunLock private constructor() {
    private val mutex = Mutex()

    suspend fun <T> withLock(block: suspend () -> T): T = mutex.withLock { block() }

    companion object {
        fun create(): RunLock = RunLock()
    }
}
