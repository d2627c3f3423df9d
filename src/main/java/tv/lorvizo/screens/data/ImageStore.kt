/*
 * Caches decoded pictures by URL in three layers: an in-memory map, files on disk named by a SHA-1
 * hash of the URL, and a network fetch. get checks memory, then disk, then fetches, unless that
 * URL failed less than BACKOFF_MS ago. A successful decode is kept in memory, and fetched bytes
 * are also written to disk. Failures are timestamped in failedAt, which retryNow and forgetMemory
 * clear. trim keeps disk use under limit by deleting the least recently used files, and write also
 * calls it after every 50th write.
 */
package tv.lorvizo.screens.data

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import kotlinx.coroutines.withContext
import tv.lorvizo.platform.ioDispatcher
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.concurrentMap
import tv.lorvizo.screens.compat.decodePicture
import tv.lorvizo.screens.compat.getName
import tv.lorvizo.screens.compat.getParentFile
import tv.lorvizo.screens.compat.hex
import tv.lorvizo.screens.compat.isFile
import tv.lorvizo.screens.compat.readBytes
import tv.lorvizo.screens.compat.sha1
import tv.lorvizo.screens.compat.writeBytes
import tv.lorvizo.screens.platform.AppFiles

class ImageStore(
    var dir: File = File(AppFiles.support, "Images"),
    private val limit: Long = DISK_BYTES,
    private val clock: () -> Long = ::nowMillis,
    var fetcher: (String) -> Pair<Int, ByteArray?> = ::fetchOverHttp,
) {
    companion object {
        /**
         * 200 MiB, that is 200 × 1,048,576 = 209,715,200 bytes.
         */
        const val DISK_BYTES = 200L * 1_048_576
        const val BACKOFF_MS = 3_000L

        private val http = PictureHttp(10L, 20L)
        private fun fetchOverHttp(url: String): Pair<Int, ByteArray?> = http.get(url)
    }

    private val memory = concurrentMap<String, ImageBitmap>()
    private val failedAt = concurrentMap<String, Long>()
    private var writes = 0
    private val trimLock = Object()

    fun peek(url: String): ImageBitmap? = memory[url]

    suspend fun get(url: String): ImageBitmap? {
        // Fast path on the caller's thread; memory is checked again inside the IO block because
        // another caller may have filled it in the meantime.
        memory[url]?.let { return it }
        val hit = withContext(ioDispatcher) {
            memory[url]
                ?: fromDisk(url)
                ?: if (failedAt[url]?.let { clock() - it < BACKOFF_MS } == true) null else fetch(url)
        }
        if (hit != null) memory[url] = hit
        return hit
    }

    fun retryNow() { failedAt.clear() }

    fun hasFailures(): Boolean = failedAt.isNotEmpty()

    private fun fetch(url: String): ImageBitmap? {
        // An exception from fetcher is treated as status 0 with no body, so it is recorded as a
        // failure.
        val (code, body) = try { fetcher(url) } catch (e: Throwable) { 0 to null }
        val image = if (code in 200..299 && body != null && body.isNotEmpty()) {
            try { decode(body) } catch (e: Throwable) { null }
        } else null
        if (image == null) { failedAt[url] = clock(); return null }
        failedAt.remove(url)
        // body cannot be null here, because image is only non-null when the body check above
        // passed.
        write(url, body!!)
        return image
    }

    private fun fromDisk(url: String): ImageBitmap? {
        val file = fileOf(url)
        if (!file.exists()) return null
        val image = try { decode(readBytes(file)) } catch (e: Throwable) { null }
        // Updating the modification time on a hit makes trim treat the file as recently used; a
        // file that fails to decode is deleted so the next call fetches it afresh.
        if (image != null) { file.setLastModified(clock()); return image }
        file.delete()
        return null
    }

    private fun decode(bytes: ByteArray): ImageBitmap = decodePicture(bytes)

    // Writes through a temporary file and trims the cache every 50 writes; failures are ignored.
    private fun write(url: String, bytes: ByteArray) {
        try {
            val file = fileOf(url)
            getParentFile(file)?.mkdirs()
            val tmp = File(getParentFile(file), getName(file) + ".tmp")
            writeBytes(tmp, bytes)
            // Writing to a .tmp file and then renaming it keeps readers from seeing a partly
            // written .img file.
            tmp.renameTo(file)
            writes++
            if (writes % 50 == 0) trim()
        } catch (e: Throwable) {}
    }

    // Removes the oldest cached pictures until the total size is within the limit.
    fun trim(say: (String) -> Unit = {}) {
        try {
            synchronized(trimLock) {
                val entries = dir.listFiles()?.mapNotNull { file ->
                    if (!isFile(file) || !getName(file).endsWith(".img")) return@mapNotNull null
                    val size = file.length()
                    val time = file.lastModified()
                    // A file that vanishes after listing reports zero length and zero time, so
                    // entries with both values are skipped.
                    if (size == 0L && time == 0L) null else Seen(file, time, size)
                }?.sortedBy { it.time } ?: return@synchronized
                var total = entries.sumOf { it.size }
                for (entry in entries) {
                    // Entries are sorted oldest first; with limit 100 and files of 60, 50 and 40
                    // bytes, the total of 150 drops to 90 after the first delete and the loop
                    // stops.
                    if (total <= limit) break
                    total -= entry.size
                    try { entry.file.delete() } catch (e: Throwable) {
                        say("picture tidy: couldn't remove one file: ${e.message}")
                    }
                }
            }
        } catch (e: Throwable) {
            say("picture tidy failed: ${e.message}")
        }
    }

    private class Seen(val file: File, val time: Long, val size: Long)

    /**
     * Failure timestamps are cleared as well, so the next get can fetch at once.
     */
    internal fun forgetMemory() { memory.clear(); failedAt.clear() }

    private fun fileOf(url: String): File = File(dir, "${sha1(url.encodeToByteArray()).hex()}.img")
}
