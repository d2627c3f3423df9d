package tv.lorvizo.screens.data

import java.io.File
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.appendText
import tv.lorvizo.screens.compat.formatUs
import tv.lorvizo.screens.compat.parentFile
import tv.lorvizo.screens.compat.readLines
import tv.lorvizo.screens.platform.AppFiles

/**
 * Event log for diagnostics.
 *
 * Entries are scrubbed, kept in memory (the latest 200) and appended to a file from a background
 * writer ([WriteLater]). [flush] writes everything pending to the file.
 */
class EventLog(
    dir: File = AppFiles.logs,
) {
    /** The file entries are appended to. */
    val file: File

    //  Entries are newest-first  ->  show them as-is, most recent on top
    private val recent = ArrayDeque<String>()
    private val pending = ArrayList<String>()
    private val writing: WriteLater

    @Volatile
    var scrub: (String) -> String = { it }

    init {
        dir.mkdirs()
        file = File(dir, "events.log")
        writing =
            WriteLater("event-log") {
                // Taken and cleared under the same lock add() uses, so the file write runs outside
                // the lock.
                val lines = synchronized(this) { pending.toList().also { pending.clear() } }
                if (lines.isNotEmpty()) {
                    // Checked before each batch, so the file can pass MAX_BYTES by one batch; the
                    // append then starts a new file.
                    if (file.length() > MAX_BYTES) file.renameTo(File(file.parentFile, "events.old.log"))
                    file.appendText(lines.joinToString("") { "$it\n" })
                }
            }
    }

    private fun format(ms: Long): String = formatUs(ms, "yyyy-MM-dd HH:mm:ss.SSS")

    fun add(message: String) =
        synchronized(this) {
            // A throwing scrub falls back to the raw message, so an entry is still recorded.
            val line = "${format(nowMillis())} ${runCatching { scrub(message) }.getOrDefault(message)}"
            println(line) // echo to stdout
            recent.addFirst(line)
            if (recent.size > 200) recent.removeLast()
            pending.add(line)
            writing.soon()
        }

    /** Make sure everything has been written to the file. */
    fun flush() {
        writing.now()
    }

    /** The last [n] lines of the file, newest first; falls back to [latest] if the file can't be read. */
    fun fromFile(n: Int = 200): List<String> {
        // Flushing first makes the file include entries added before this call.
        flush()
        return synchronized(this) { fromFileNow(n) }
    }

    private fun fromFileNow(n: Int): List<String> =
        runCatching { file.readLines().takeLast(n).reversed() }.getOrElse { latest(n) }

    /**
     * Lines logged at or after [ms] (epoch ms), oldest first, at most [max]; falls back to the
     * in-memory lines when the file can't be read.
     */
    fun since(
        ms: Long,
        max: Int = 2000,
    ): List<String> {
        flush()
        return synchronized(this) { sinceNow(ms, max) }
    }

    private fun sinceNow(
        ms: Long,
        max: Int,
    ): List<String> {
        val from = formatUs(ms, "yyyy-MM-dd HH:mm:ss.SSS")
        // comparing a prefix window of the same width is a lexicographic == chronological test (fixed-width fields)
        return runCatching {
            // Lines shorter than the timestamp are dropped; on read failure the newest-first
            // memory lines are reversed to match the oldest-first order.
            file.readLines().filter { it.length >= from.length && it.substring(0, from.length) >= from }.takeLast(max)
        }.getOrElse { latest(max).reversed() }
    }

    /** The last N lines (newest-first). */
    fun latest(n: Int = 200): List<String> = synchronized(this) { recent.take(n) }

    private companion object {
        /** Past this size the log is moved to events.old.log. */
        const val MAX_BYTES = 2_000_000L
    }
}
