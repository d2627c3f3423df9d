// Stands in for the desktop update channel of the account service: the newest release's record and
// its file, for the account service stand-in to hand its /updates requests to (no token needed).
// Data set: stubs/data/updates/release.json. Not the program's code.
package tv.lorvizo.stubs

import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The channel's newest release, described by `release.json` in [data] (its id, its notes and the
 * oldest release that still works), and its file: [program] itself when that is a jar, or a jar
 * packed from it into [work] when it is a classes folder. By default [program] is where this
 * class was loaded from, so the release is the build that the stand-in runs from.
 *
 * `GET /updates/desktop?release=<the asker's release>` answers the record: `release`, `required`
 * (the asker's release is older than the oldest that still works), `lines`, `url`, `size` and
 * `sha256`, the last two worked out from the file as it is at that moment.
 * `GET /updates/files/<name>` answers the file.
 */
class AccountUpdateRoutes(
    private val work: File,
    data: File = File(System.getProperty("lorvizo.stubs.data") ?: "stubs/data", "updates"),
    private val program: File = File(AccountUpdateRoutes::class.java.protectionDomain.codeSource.location.toURI()),
) {
    private val release: Release = json.decodeFromString(Release.serializer(), File(data, "release.json").readText())

    /** The release's file, packed on first use. */
    val file: File by lazy {
        if (program.isFile) program
        else File(work, "lorvizo-${release.release}.jar").also { pack(program, it) }
    }

    /** Answers [call] when it is one of the update requests; false otherwise. */
    fun handle(call: StubCall): Boolean {
        if (call.method != "GET") return false
        val p = call.path.trim('/').split('/')
        when {
            p == listOf("updates", "desktop") -> call.send(200, record(call.query["release"].orEmpty(), base(call)).toString())
            p.size == 3 && p[0] == "updates" && p[1] == "files" && p[2] == file.name ->
                call.send(200, file.readBytes(), "application/java-archive")
            else -> return false
        }
        return true
    }

    private fun record(asker: String, base: String) = file.readBytes().let { bytes ->
        buildJsonObject {
            put("release", release.release)
            put("required", asker.isNotEmpty() && older(asker, release.oldestWorking))
            putJsonArray("lines") { release.lines.forEach { add(it) } }
            put("url", "$base/updates/files/${file.name}")
            put("size", bytes.size)
            put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
        }
    }

    private fun base(call: StubCall) = "http://" + (call.header("Host") ?: "127.0.0.1:${call.exchange.localAddress.port}")

    /** Release ids are dotted numbers ("12", "1.4.2"); a missing part counts as 0. */
    private fun older(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toLongOrNull() ?: 0 }
        val y = b.split('.').map { it.toLongOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (d != 0) return d < 0
        }
        return false
    }

    private fun pack(folder: File, jar: File) {
        jar.parentFile.mkdirs()
        ZipOutputStream(jar.outputStream()).use { zip ->
            folder.walkTopDown().filter { it.isFile }.forEach { f ->
                zip.putNextEntry(ZipEntry(f.relativeTo(folder).invariantSeparatorsPath))
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    @Serializable
    private class Release(val release: String, val lines: List<String> = emptyList(), val oldestWorking: String = "0")

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
