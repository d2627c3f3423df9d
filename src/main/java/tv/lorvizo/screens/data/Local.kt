/*
 * Stores one playlist config, its optional name and a list of favourite ids as files under dir.
 * Reads wrap file access and decoding in runCatching, so a missing or malformed file gives null or
 * an empty list, and every save goes through write.
 */
package tv.lorvizo.screens.data

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import tv.lorvizo.screens.compat.name
import tv.lorvizo.screens.compat.readText
import tv.lorvizo.screens.compat.writeText
import tv.lorvizo.screens.platform.AppFiles
import tv.lorvizo.source.SourceConfig

/** This device's own store: the playlist, its name and the favourites. */
class Local(val dir: File = AppFiles.support) {

    private val json = Json { ignoreUnknownKeys = true }

    private val playlistFile get() = File(dir, "playlist.json")
    private val playlistNameFile get() = File(dir, "playlist-name.txt")
    private val favouritesFile get() = File(dir, "favourites.json")

    fun playlist(): SourceConfig? = runCatching { SourceConfig.decode(playlistFile.readText()) }.getOrNull()

    fun playlistName(): String? =
        runCatching { playlistNameFile.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }

    fun savePlaylist(config: SourceConfig, name: String? = null) {
        write(playlistFile, SourceConfig.encode(config))
        // A blank name removes any earlier name file, so playlistName then returns null instead of
        // a stale name.
        if (name.isNullOrBlank()) playlistNameFile.delete() else write(playlistNameFile, name.trim())
    }

    /** Deletes the saved playlist and its name. */
    fun forgetPlaylist() {
        playlistFile.delete()
        playlistNameFile.delete()
    }

    fun favourites(): List<String> = runCatching {
        json.decodeFromString(ListSerializer(String.serializer()), favouritesFile.readText())
    }.getOrElse { emptyList() }

    fun saveFavourites(ids: List<String>) = write(favouritesFile, json.encodeToString(ListSerializer(String.serializer()), ids))

    private fun write(target: File, text: String) {
        dir.mkdirs()
        val tmp = File(dir, target.name + ".tmp")
        tmp.writeText(text)
        // Clearing read and write for everyone, then granting them to the owner only, leaves the
        // file owner-only before it becomes the target.
        tmp.setReadable(false, false)
        tmp.setReadable(true, true)
        tmp.setWritable(false, false)
        tmp.setWritable(true, true)
        // Because the text lands in the .tmp file first, a failed writeText leaves the existing
        // target as it was.
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
