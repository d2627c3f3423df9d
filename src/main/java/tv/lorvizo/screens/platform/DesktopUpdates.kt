package tv.lorvizo.screens.platform

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.time.Duration
import java.util.zip.ZipFile
import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KMutableProperty0
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.hex
import tv.lorvizo.screens.compat.sha256Of

/**
 * The desktop's update channel, at the account service's address [base].
 *
 * `GET <base>/updates/desktop?release=<current>` gives the channel's newest release as a
 * [ChannelRelease]; it is offered when it is newer than [current] (DeviceInfo.release). Release ids
 * are dotted numbers ("57", "1.4.2"), compared part by part.
 *
 * Installing downloads the release's file (a jar) into `<dir>/updates`, checks its SHA-256 against
 * the record's, then puts it in place of [program], the running program's files: where the code
 * was loaded from, a jar or a classes folder. A jar is replaced by the download; a classes folder
 * by the download unpacked. The new one is built beside the old (`<name>.new`) and the old is set
 * aside (`<name>.old`) until the new one is in place, then the app quits so that the next start
 * runs the new release.
 *
 * [checked], [laterBuild] and [laterAt] are the form's settings for when the channel was last
 * asked, and which release "Later" put off and when (all as the Prefs fields of those names).
 */
class DesktopUpdates(
    private val base: String,
    private val dir: File,
    private val current: String,
    private val log: (String) -> Unit,
    checked: KMutableProperty0<String>,
    laterBuild: KMutableProperty0<Int>,
    laterAt: KMutableProperty0<String>,
    private val program: File? = runningProgram(),
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build(),
) : AppUpdates {
    private var checkedAt: String by checked
    private var putOff: Int by laterBuild
    private var putOffAt: String by laterAt

    override val enabled = true
    override var state: UpdateState by mutableStateOf(UpdateState.Idle)
        private set
    override var offer: UpdateRelease? by mutableStateOf(null)
        private set

    /** The newer release the channel last gave, kept while [later] closes the offer. */
    private var newest: ChannelRelease? = null
    private var checkedThisRun = false

    private val busy: Boolean get() = state.let { it is UpdateState.Downloading || it is UpdateState.Installing }

    /** The first time in a run, then once an hour. */
    private fun due() = !checkedThisRun || nowMillis() - (checkedAt.toLongOrNull() ?: 0L) >= CHECK_EVERY_MS

    override suspend fun cameToFront(why: String) {
        if (due()) check(why)
    }

    override suspend fun whileInFront(inFront: () -> Boolean) {
        while (true) {
            delay(LOOK_EVERY_MS)
            if (inFront() && due()) check("still in front")
        }
    }

    override suspend fun check(why: String) {
        if (busy || state == UpdateState.Checking) return
        state = UpdateState.Checking
        checkedThisRun = true
        checkedAt = nowMillis().toString()
        log("update: checking ($why)")
        val found = try {
            withContext(Dispatchers.IO) { fetch() }
        } catch (e: CancellationException) {
            state = UpdateState.Idle
            throw e
        } catch (e: Exception) {
            state = UpdateState.Failed("Couldn't check for updates: ${reason(e)}")
            log("update: couldn't check: ${reason(e)}")
            return
        }
        if (!newer(found.release, current)) {
            newest = null
            offer = null
            state = UpdateState.UpToDate(nowMillis())
            log("update: up to date ($current; the channel has ${found.release})")
            return
        }
        newest = found
        state = UpdateState.Available(found)
        // "Later" holds for that release for a day; a required one is never held.
        val held = !found.required && putOff == laterId(found.release) &&
            nowMillis() - (putOffAt.toLongOrNull() ?: 0L) < LATER_MS
        offer = if (held) null else found
        log("update: version ${found.release} is ready" + if (held) " (put off for later)" else "")
    }

    override fun later() {
        val r = offer ?: return
        if (r.required) return
        putOff = laterId(r.release)
        putOffAt = nowMillis().toString()
        offer = null
        log("update: version ${r.release} later")
    }

    override fun reoffer() {
        val r = newest ?: return
        putOff = 0
        putOffAt = ""
        offer = r
    }

    override suspend fun install(release: UpdateRelease, quit: () -> Unit) {
        if (busy) return
        val r = release as? ChannelRelease
        if (r == null) {
            state = UpdateState.Failed("Version ${release.release} isn't on the update channel.", release)
            return
        }
        var doing = "download"
        try {
            val file = withContext(Dispatchers.IO) { download(r) }
            doing = "check"
            state = UpdateState.Installing(r, "Checking the download…")
            val sum = withContext(Dispatchers.IO) { sha256Of(file.readBytes()).hex() }
            if (!sum.equals(r.sha256, ignoreCase = true)) {
                file.delete()
                throw Refused("The download of version ${r.release} didn't match its checksum, so it wasn't installed.")
            }
            doing = "install"
            state = UpdateState.Installing(r, "Installing version ${r.release}…")
            withContext(Dispatchers.IO) { putInPlace(file) }
        } catch (e: CancellationException) {
            state = UpdateState.Failed("The update to version ${r.release} was stopped.", r)
            throw e
        } catch (e: Exception) {
            val message = (e as? Refused)?.message ?: when (doing) {
                "download" -> "Couldn't download version ${r.release}: ${reason(e)}"
                else -> "Couldn't install version ${r.release}: ${reason(e)}"
            }
            state = UpdateState.Failed(message, r)
            log("update: $message")
            return
        }
        state = UpdateState.Installing(r, "Quitting so that the next start runs version ${r.release}…")
        log("update: installed version ${r.release} into $program; quitting")
        quit()
    }

    private fun fetch(): ChannelRelease {
        val uri = URI("${base.trimEnd('/')}/updates/desktop?release=${URLEncoder.encode(current, Charsets.UTF_8)}")
        val res = http.send(request(uri), HttpResponse.BodyHandlers.ofString())
        if (res.statusCode() != 200) throw IOException("the channel answered ${res.statusCode()}")
        return json.decodeFromString(ChannelRelease.serializer(), res.body())
    }

    /** Into `<dir>/updates/release.jar`, with progress as it comes. */
    private suspend fun download(r: ChannelRelease): File {
        val file = File(dir, "updates/release.jar")
        file.parentFile.mkdirs()
        state = UpdateState.Downloading(r, 0, r.size)
        val res = http.send(request(URI("${base.trimEnd('/')}/").resolve(r.url)), HttpResponse.BodyHandlers.ofInputStream())
        res.body().use { input ->
            if (res.statusCode() != 200) throw IOException("the channel answered ${res.statusCode()}")
            file.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    state = UpdateState.Downloading(r, done, r.size)
                }
            }
        }
        return file
    }

    /** Builds `<program>.new` from [jar], sets the program aside as `<program>.old`, moves the new in. */
    private fun putInPlace(jar: File) {
        val target = program?.absoluteFile ?: throw IOException("the program's files weren't found")
        val fresh = File(target.parentFile, target.name + ".new")
        val old = File(target.parentFile, target.name + ".old")
        fresh.deleteRecursively()
        old.deleteRecursively()
        try {
            if (target.isDirectory) unpack(jar, fresh) else jar.copyTo(fresh).also { ZipFile(it).close() }
        } catch (e: Exception) {
            fresh.deleteRecursively()
            throw e
        }
        Files.move(target.toPath(), old.toPath())
        try {
            Files.move(fresh.toPath(), target.toPath())
        } catch (e: Exception) {
            Files.move(old.toPath(), target.toPath())
            fresh.deleteRecursively()
            throw e
        }
        old.deleteRecursively()
        jar.delete()
    }

    private fun unpack(jar: File, into: File) {
        val root = into.canonicalFile.toPath()
        var files = 0
        ZipFile(jar).use { zip ->
            for (e in zip.entries()) {
                val to = root.resolve(e.name).normalize()
                if (!to.startsWith(root)) throw IOException("the download names a file outside the program: ${e.name}")
                if (e.isDirectory) {
                    Files.createDirectories(to)
                } else {
                    Files.createDirectories(to.parent)
                    zip.getInputStream(e).use { Files.copy(it, to) }
                    files++
                }
            }
        }
        if (files == 0) throw IOException("the download holds no files")
    }

    private fun request(uri: URI) = HttpRequest.newBuilder(uri).timeout(Duration.ofMinutes(2)).GET().build()

    private fun reason(e: Exception) = e.message ?: e.javaClass.simpleName

    /** The number kept for a put-off release: the id itself when it is a plain number, else the id's hash. */
    private fun laterId(release: String): Int = release.toIntOrNull() ?: release.hashCode()

    private class Refused(message: String) : Exception(message)

    /** A release as the channel describes it: what [UpdateRelease] names, with its file's address, size and SHA-256. */
    @Serializable
    data class ChannelRelease(
        override val release: String,
        override val required: Boolean = false,
        override val lines: List<String> = emptyList(),
        val url: String,
        val size: Long,
        val sha256: String,
    ) : UpdateRelease

    companion object {
        private const val CHECK_EVERY_MS = 3_600_000L
        private const val LOOK_EVERY_MS = 60_000L
        private const val LATER_MS = 24 * 3_600_000L
        private val json = Json { ignoreUnknownKeys = true }

        /** Whether release id [a] is newer than [b]: dotted numbers, part by part, a missing part 0. */
        private fun newer(a: String, b: String): Boolean {
            val x = a.split('.').map { it.trim().toLongOrNull() ?: 0L }
            val y = b.split('.').map { it.trim().toLongOrNull() ?: 0L }
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0L }.compareTo(y.getOrElse(i) { 0L })
                if (d != 0) return d > 0
            }
            return false
        }

        /** Where this program's code was loaded from: its jar, or its classes folder. */
        private fun runningProgram(): File? =
            runCatching { File(DesktopUpdates::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull()
    }
}
