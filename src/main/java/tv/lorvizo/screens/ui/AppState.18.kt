package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import tv.lorvizo.account.CheckFix
import tv.lorvizo.account.CheckReport
import tv.lorvizo.account.SourceFingerprint
import tv.lorvizo.lineup.Copies
import tv.lorvizo.lineup.CopyLinks
import tv.lorvizo.platform.ioDispatcher
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.data.Store
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.source.Source
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.words.w

class AppState(
    private val store: Store,
    private val live: LiveSession,
    private val account: Account,
    private val library: Library,
    private val log: EventLog,
) {
    // ───── channel copies: the same channel offered more than once ─────
    /** Bumps each time the copies the user kept change, so the rows re-derive. */
    private var copiesChanged by mutableStateOf(0)

    private val copyJson = Json { ignoreUnknownKeys = true; classDiscriminator = "kind" }
    private val picksSerializer: KSerializer<Map<String, String>> =
        MapSerializer(String.serializer(), String.serializer())

    /** What the user linked and kept apart for the playlist with fingerprint [fp]; empty when
     * none. Reads through [copiesChanged] so the rows re-derive when it changes. */
    fun copyLinks(fp: String): CopyLinks {
        // The read of copiesChanged is what makes a composing caller re-run when it is bumped; the
        // comparison itself only exists so the read cannot be dropped.
        if (copiesChanged < 0) return CopyLinks() // unreachable: keeps the dependency explicit
        // A missing entry, or one that fails to decode, reads as empty links, so a bad stored
        // value falls back to the playlist's own matching instead of throwing.
        return store.item("local", "device", "copyLinks:$fp")
            ?.value?.let { runCatching { copyJson.decodeFromString(CopyLinks.serializer(), it.jsonPrimitive.content) }.getOrNull() }
            ?: CopyLinks()
    }

    /** Saves the user's copy decisions for the playlist on screen, and bumps [copiesChanged]. */
    private fun setCopyLinks(links: CopyLinks) {
        val fp = catalog.sourceFp
        // With no fingerprint nothing is saved and copiesChanged is not bumped, so the rows do not
        // re-derive.
        if (fp.isEmpty()) return
        store.put("local", "device", "copyLinks:$fp",
            JsonPrimitive(copyJson.encodeToString(CopyLinks.serializer(), links)))
        // Bumped only after the put, so rows that re-derive read the value just saved.
        copiesChanged++
    }

    /** What the user has picked, as group key → the channel to play, for the playlist with
     * fingerprint [fp]. Reads through [copiesChanged] so the card flips the moment it changes. */
    fun copyPicks(fp: String): Map<String, String> {
        if (copiesChanged < 0) return emptyMap() // unreachable: keeps the dependency explicit
        return store.item("local", "device", "copyPicks:$fp")
            ?.value?.let { runCatching { copyJson.decodeFromString(picksSerializer, it.jsonPrimitive.content) }.getOrNull() }
            ?: emptyMap()
    }

    companion object

    /** The copies of [channel] in its group, each with its label; empty when it has none. */
    fun copiesOf(channel: SourceChannel): List<Pair<SourceChannel, String>> {
        val l = lineup()
        val copies = l.copies.of(channel.id) ?: return emptyList()
        // Ids missing from the lineup are dropped rather than failing the whole list.
        return copies.ids.mapNotNull { id -> l.byId[id]?.let { it to copies.label(id) } }
    }

    /** "HD · 5 copies" when [channel] is one of several copies, else null. */
    fun copyBadge(channel: SourceChannel): String? {
        val copies = lineup().copies.of(channel.id) ?: return null
        return "${copies.label(channel.id)} · ${Copies.count(copies.count)}"
    }

    /** Remembers [copy] as the copy to play for its group in this playlist, and plays it. */
    fun pickCopy(copy: SourceChannel) {
        val copies = lineup().copies.of(copy.id) ?: return
        val fp = catalog.sourceFp
        if (fp.isEmpty()) return
        store.put("local", "device", "copyPicks:$fp",
            JsonPrimitive(copyJson.encodeToString(picksSerializer, copyPicks(fp) + (copies.key to copy.id))))
        copiesChanged++
        log.add("${copy.name}: picked as the copy to play (${copies.label(copy.id)})")
        // Already playing: leave the player be.
        if (live.channel?.id != copy.id) play(copy)
    }

    /** Links [channel] with [to] as copies of one channel, for the playlist on screen. */
    fun linkCopy(channel: SourceChannel, to: SourceChannel) =
        setCopyLinks(copyLinks(catalog.sourceFp).link(channel.id, to.id))

    /** Keeps [channel] on its own, out of any copy group, for the playlist on screen. */
    fun keepCopyApart(channel: SourceChannel) =
        setCopyLinks(copyLinks(catalog.sourceFp).unlink(channel.id))

    /** Drops the user's link decisions for [channel], back to the playlist's own matching. */
    fun resetCopy(channel: SourceChannel) =
        setCopyLinks(copyLinks(catalog.sourceFp).reset(channel.id))

    /** Whether the user has linked [channel] or kept it apart by hand for this playlist. */
    fun copyLinkedByHand(channel: SourceChannel): Boolean {
        val it = copyLinks(catalog.sourceFp)
        return channel.id in it.linked || channel.id in it.apart
    }

    /** The other channels [channel] could be a copy of, most likely first. */
    fun copyCandidates(channel: SourceChannel): List<SourceChannel> {
        val l = lineup()
        // Channels already in this channel's group are left out, so only channels not yet linked
        // to it are offered.
        val mine = (l.copies.of(channel.id)?.ids ?: emptyList()).toSet()
        return Copies.likely(channel.name,
            l.byId.values.filter { it.id != channel.id && it.id !in mine },
            { it.name })
    }

    /** The plan that switches a playing channel to one of its copies, when it has any. */
    private fun copyPlan(
        channel: SourceChannel,
        source: Source,
        sourceCatalog: Catalog = catalog,
    ): LiveSession.CopyPlan? {
        // Only the catalog on screen uses the current lineup; any other catalog has its lineup
        // built afresh.
        val l = if (sourceCatalog === catalog) lineup() else lineupOf(sourceCatalog, "@all")
        val copies = l.copies.of(channel.id) ?: return null
        // Yields null once every copy but the failing one has been tried, which ends the chain of
        // switches.
        return LiveSession.CopyPlan { from: SourceChannel, tried: Set<String> ->
            // The next copy not yet tried, resolved through the playlist's source.
            copies.ids.firstOrNull { it != from.id && it !in tried }?.let { l.byId[it] }?.let { source.resolve(it) }
        }
    }

    /** Checks a playlist's [config] and logs each step. [e] is its local entry; when null, the
     * first saved playlist with the same fingerprint is used. Cancelling the check logs that it
     * stopped and rethrows. */
    suspend fun checkPlaylist(config: SourceConfig, e: PlaylistEntry? = null): CheckReport {
        val entry = e ?: playlists.firstOrNull {
            // A saved config whose fingerprint throws is skipped as a non-match, but a throw for
            // the checked config still escapes.
            runCatching { SourceFingerprint.of(it.config) }.getOrNull() == SourceFingerprint.of(config)
        }
        // For the playlist on screen, the user's favourites and recent channels go to the check.
        val favourites = if (entry != null && entry.id == current?.id) library.lists().flatMap { library.favourites(it.key) } + library.recent() else emptyList()
        log.add("check: ${entry?.name ?: "a playlist from the portal"}, ${config.addresses.size} address(es), format ${config.streamFormat}")
        val report = try {
            // this@AppState is needed because inside withContext the receiver is the coroutine
            // scope.
            withContext(ioDispatcher) { checkPlaylistReport(config, favourites, entry, this@AppState) }
        } catch (stopped: CancellationException) {
            log.add("check: stopped before it finished (its panel was closed)")
            throw stopped
        }
        log.add("check: ${report.steps.joinToString("; ") { it.toString() }}")
        return report
    }

    /** Applies a fix the check suggested to [e]. A format or guide fix saves the playlist with
     * that setting, keeping everything else; an address fix switches to that address instead.
     * Returns the outcome line, or null for an unknown fix. */
    suspend fun applyCheckFix(e: PlaylistEntry, fix: CheckFix): String? {
        // Null when the account holds no saved copy of this playlist; then the local colour is
        // used.
        val remote = account.saved?.playlists?.firstOrNull { it.id == e.id }
        val config = when (fix.kind) {
            "format" -> e.config.withStreamFormat(fix.value)
            "address" -> {
                // An address fix returns from here, so it skips the log line and the save below.
                val index = fix.value.toIntOrNull()
                if (index != null) useAddress(e, index)
                return w.playlists.usingBackupAddress(fix.value)
            }
            "guide" -> e.config.withGuideByName(true)
            else -> return null
        }
        log.add("check: ${e.name}: ${fix.label}")
        val error = savePlaylist(remote, e.name, config,
            remote?.color ?: e.colour, guideOffsetMin(e))
        return error ?: if (fix.kind == "format") w.playlists.savedNewFormat else w.playlists.savedGuideByName
    }

}
