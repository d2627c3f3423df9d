/*
 * Caches channel logos in a memory map and as files under dir, each named by a hash of its URL,
 * and downloads them when neither holds one. get looks in memory, then on disk, then on the
 * network unless the URL is marked missing; prefetch only fills the disk and then trims it.
 * Downloaded bytes are saved only once they decode, and every decode also measures a crop from the
 * pixels. The missing set is shared by both paths and cleared by prefetch and forgetMemory.
 */
package tv.lorvizo.screens.data

import java.io.File

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

import androidx.compose.ui.graphics.ImageBitmap

import tv.lorvizo.lineup.LogoRules
import tv.lorvizo.platform.ioDispatcher
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.concurrentMap
import tv.lorvizo.screens.compat.concurrentSet
import tv.lorvizo.screens.compat.decodePicture
import tv.lorvizo.screens.compat.hex
import tv.lorvizo.screens.compat.readBytes
import tv.lorvizo.screens.compat.sha1
import tv.lorvizo.screens.compat.writeBytes
import tv.lorvizo.screens.platform.AppFiles

/**
 * Downloads channel logos and keeps them in memory and on disk.
 */
object ChannelLogos {
    /** A decoded logo and its measured crop. */
    data class Logo(val image: ImageBitmap, val crop: LogoRules.Measure)

    /**
     * Volatile so a new directory is seen by every thread; fileOf reads it on each call, but kept
     * is not cleared when it changes.
     */
    @Volatile var dir: File = File(AppFiles.support, "Logos")
    private val http = PictureHttp(10L, 15L)
    private val kept = concurrentMap<String, Logo>()
    /**
     * URLs whose download failed; get skips the network for these until the set is cleared, though
     * a file on disk is still read.
     */
    private val missing = concurrentSet<String>()

    /** Forgets the decoded logos and the URLs that could not be loaded. */
    internal fun forgetMemory() {
        kept.clear()
        missing.clear()
    }

    /** Deletes `*.logo` until the cache is under [limit] bytes, oldest first. */
    fun trim(limit: Long = 300L * 1024 * 1024, say: (String) -> Unit = {}) {
        runCatching {
            synchronized(trimLock) {
                val kids = dir.listFiles() ?: return
                // Entries with both size and time zero are dropped, since File reports zero for
                // both when the file vanished or could not be read.
                val files = kids.filter { it.isFile && it.name.endsWith(".logo") }
                    .map { Seen(it, it.lastModified(), it.length()) }
                    .filter { it.size != 0L || it.time != 0L }
                    .sortedBy { it.time }
                // Example with a 300 MB limit and files of 200, 150 and 100 MB, oldest first: the
                // total of 450 drops to 250 after the first delete, and the loop stops there.
                var total = files.sumOf { it.size }
                for (f in files) {
                    if (total <= limit) break
                    // The total shrinks even if the delete fails, so one stuck file cannot make
                    // the loop remove more.
                    total -= f.size
                    runCatching { f.file.delete() }
                        .onFailure { t -> say("logo tidy: couldn't remove one file: ${t.message}") }
                }
            }
        }.onFailure { t -> say("logo tidy failed: ${t.message}") }
    }

    suspend fun get(url: String): Logo? {
        // Memory hits return without switching dispatcher.
        kept[url]?.let { return it }
        return withContext(ioDispatcher) {
            var logo = fromDisk(url)
            if (logo == null && !missing.contains(url)) logo = fetch(url)
            if (logo != null) kept[url] = logo
            logo
        }
    }

    suspend fun prefetch(urls: Collection<String>, say: (String) -> Unit) {
        val list = urls.filter { it.isNotBlank() }.distinct()
        if (list.isEmpty()) return
        // Earlier failures are retried.
        missing.clear()
        // At most six downloads run at once.
        val semaphore = Semaphore(6)
        val results = coroutineScope {
            list.map { url ->
                async(ioDispatcher) {
                    semaphore.withPermit {
                        // An existing file counts as kept without being decoded.
                        if (fileOf(url).exists()) true
                        else runCatching { fetchBytes(url) != null }.getOrDefault(false)
                    }
                }
            }.awaitAll()
        }
        val ok = results.count { it }
        say("logos kept $ok of ${list.size}")
        trim(say = say)
    }

    private fun fromDisk(url: String): Logo? {
        val file = fileOf(url)
        if (!file.exists()) return null
        return runCatching { decode(file.readBytes()) }
            .getOrElse {
                // A file that does not decode is removed so the next call downloads it again.
                file.delete()
                null
            }
            .also { decoded -> if (decoded != null) file.setLastModified(nowMillis()) }
    }

    private fun fetch(url: String): Logo? {
        val logo = runCatching {
            val bytes = fetchBytes(url)
            if (bytes != null) decode(bytes) else null
        }.getOrNull()
        // Also covers exceptions thrown out of fetchBytes, such as a failed write.
        if (logo == null) missing.add(url)
        return logo
    }

    /**
     * Downloads the logo's bytes, trying each candidate URL in turn, and saves the first one
     * that also decodes as a picture. If none does, the URL is remembered as missing.
     */
    private fun fetchBytes(url: String): ByteArray? {
        for (candidate in LogoRules.candidates(url)) {
            // A failed request moves on to the next candidate.
            val data = runCatching { http.get(candidate).second }.getOrNull() ?: continue
            if (runCatching { decode(data) }.getOrNull() != null) {
                // Saved under the hash of the requested URL, not the candidate, so later lookups
                // by url find it.
                write(fileOf(url), data)
                return data
            }
        }
        missing.add(url)
        return null
    }

    private fun decode(bytes: ByteArray): Logo {
        val img = decodePicture(bytes)
        val pixels = IntArray(img.width * img.height)
        img.readPixels(pixels)
        return Logo(img, LogoRules.measure(pixels, img.width, img.height))
    }

    private fun write(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        // Writing a temporary file and renaming it keeps a partly written .logo from being read;
        // trim ignores .tmp names.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(bytes)
        tmp.renameTo(file)
    }

    private class Seen(val file: File, val time: Long, val size: Long)

    /**
     * Keeps two trims from deleting at the same time.
     */
    private val trimLock = Any()

    private fun fileOf(url: String) = File(dir, sha1(url) + ".logo")

    private fun sha1(text: String) = sha1(text.encodeToByteArray()).hex()
}
