/*
 * Holds panel sizes, collapse flags and window and picture-in-picture bounds as Compose state,
 * seeded once from layout.json when the object is built. Each property starts from the decoded
 * Saved snapshot, most after a pass through Room. saved() rebuilds a Saved from the current state,
 * and save and flush hand the write to a WriteLater task that serializes that snapshot.
 */
package tv.lorvizo.screens.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import tv.lorvizo.screens.compat.readText
import tv.lorvizo.screens.compat.writeText

/**
 * Panel sizes and window bounds, kept in layout.json under [dir].
 */
class ScreenLayout(private val dir: File) {

    /**
     * ignoreUnknownKeys lets a file with extra keys still decode. encodeDefaults = false omits
     * fields equal to their Saved defaults, so a changed default still reaches users who never
     * moved that value.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val file get() = File(dir, "layout.json")

    /** Falls back to the defaults when the file is missing or cannot be read. */
    private val start = runCatching { json.decodeFromString(Saved.serializer(), file.readText()) }.getOrDefault(Saved())

    /** Passed through Room when loaded. */
    var liveGroups by mutableFloatStateOf(Room.liveGroups(start.liveGroups))

    var liveGroupsShut by mutableStateOf(start.liveGroupsShut)

    var liveChannels by mutableFloatStateOf(Room.liveChannels(start.liveChannels))

    /** null until set. */
    var picture by mutableStateOf(start.picture?.let(Room::picture))

    var vodGroups by mutableFloatStateOf(Room.vodGroups(start.vodGroups))

    var vodGroupsShut by mutableStateOf(start.vodGroupsShut)

    var sidebarShut by mutableStateOf(start.sidebarShut)

    var guideMinute by mutableFloatStateOf(Room.guideMinute(start.guideMinute))
    var guideChannels by mutableFloatStateOf(Room.guideChannels(start.guideChannels))

    /** Taken as saved, not passed through Room. */
    var window by mutableStateOf(start.window)
    /**
     * Like window, this stays null until bounds are stored.
     */
    var pip by mutableStateOf(start.pip)

    @Serializable
    data class Bounds(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
    )

    /**
     * Field order here must match the positional arguments in saved(); a new field needs a default
     * so that older files still decode.
     */
    @Serializable
    data class Saved(
        val liveGroups: Float = 210f,
        val liveGroupsShut: Boolean = false,
        val liveChannels: Float = 330f,
        val picture: Float? = null,
        val vodGroups: Float = 250f,
        val vodGroupsShut: Boolean = false,
        val sidebarShut: Boolean = false,
        val guideMinute: Float = 4.5f,
        val guideChannels: Float = 200f,
        val window: Bounds? = null,
        val pip: Bounds? = null,
    )

    /**
     * The text is written to a temp file and then moved over layout.json, so the real file is
     * replaced only after the full text exists. The state is read through saved() when the task
     * runs, not when save() is called.
     */
    private val writing = WriteLater("layout-save") {
        dir.mkdirs()
        val tmp = File(dir, "layout.json.tmp")
        tmp.writeText(json.encodeToString(Saved.serializer(), saved()))
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * Arguments are positional, so reordering Saved's fields without changing this call would swap
     * values of the same type, for example liveGroups and liveChannels.
     */
    fun saved() = Saved(
        liveGroups, liveGroupsShut, liveChannels,
        picture, vodGroups, vodGroupsShut, sidebarShut, guideMinute, guideChannels, window, pip,
    )

    /** Schedules a write. */
    fun save() = writing.soon()

    /** Writes now. */
    fun flush() = writing.now()
}
