package tv.lorvizo.screens.data

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs [write] soon on its own daemon thread, folding asks that come before it runs into
 * one; [now] runs it at once under the same lock, so two writes never overlap.
 */
class WriteLater(name: String, private val write: () -> Unit) {
    private val writer = Executors.newSingleThreadExecutor { work ->
        Thread(work, name).apply { isDaemon = true }
    }
    private val pending = AtomicBoolean(false)
    private val lock = Any()

    /** Ask for a write; this returns at once and the write runs on the writer thread. */
    fun soon() {
        // Only the first ask since the last write queues a task. The queued task skips if now()
        // has already cleared pending.
        if (pending.compareAndSet(false, true)) {
            // If the writer thread will not take it, write here instead.
            runCatching { writer.execute { if (pending.get()) now() } }
                .onFailure { now() }
        }
    }

    /** Write at once, before returning. */
    fun now() {
        synchronized(lock) {
            // Pending is cleared before writing, so an ask that arrives mid-write queues another
            // write instead of being lost.
            pending.set(false)
            // A failing write is swallowed, and the next ask tries again.
            runCatching { write() }
        }
    }
}
