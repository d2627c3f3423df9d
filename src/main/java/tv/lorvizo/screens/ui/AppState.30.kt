package tv.lorvizo.screens.ui

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import tv.lorvizo.screens.compat.getAbsolutePath
import tv.lorvizo.screens.data.subtitlesTitle
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.data.Store
import tv.lorvizo.screens.compat.languageDisplayName
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.source.VodKind
import tv.lorvizo.subtitles.SubtitleResult
import tv.lorvizo.words.w

class AppState(
    private val scope: CoroutineScope,
    private val local: Local,
    val store: Store,
) {
    private var watchingSourceFp: String? = null
    private var subtitleRequest = 0L

    /** "Find subtitles for this title" — asks the chosen provider. */
    fun findSubtitles() {
        val t = watching ?: return
        if (t.channelId != null || t.item.kind == VodKind.Catchup) return // VOD only
        val owner = optionsOwner()
        // Each search or download bumps this number, so a later request makes every earlier one
        // stale for subtitleOwnerCurrent; nudges never bump it.
        val request = ++subtitleRequest
        subtitleSearch = SubtitleSearch.Searching
        scope.launch {
            // Returning from inside also skips this assignment, so a stale lookup leaves
            // subtitleSearch as the newer request set it.
            subtitleSearch = try {
                val client = openSubtitles()
                if (client == null) SubtitleSearch.Failed(w.app.signInForSubtitles) else {
                    val found = client.search(
                        title = t.item.title,
                        year = t.item.year,
                        season = t.season?.number,
                        episode = t.episode?.number,
                        languages = prefs.subtitleLanguages.split(',').filter { it.isNotBlank() },
                    )
                    // At most twelve results reach the picker.
                    if (found.isEmpty()) SubtitleSearch.Failed(
                        w.app.noSubtitlesFor(subtitlesTitle(t.item.title)),
                    ) else
                        SubtitleSearch.Found(found.take(12))
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled scope ends the coroutine instead of
                // showing it as a failed search.
                if (e is CancellationException) throw e
                SubtitleSearch.Failed(e.message ?: w.app.couldntReachOpenSubtitles)
            }.also { result ->
                // A lookup whose owner is no longer current must have no visible effect.
                if (!subtitleOwnerCurrent(owner, request)) return@launch
            }
        }
    }

    /** Download a chosen subtitle track and load it for this title.
     *  The outcome only shows if this request still owns the options. */
    fun useSubtitles(result: SubtitleResult) {
        val t = watching ?: return
        if (t.channelId != null || t.item.kind == VodKind.Catchup) return
        val owner = optionsOwner()
        val request = ++subtitleRequest
        // The key is taken before launching, so it names the title being watched when the track
        // was chosen.
        val key = subtitleKey(t)
        subtitleSearch = SubtitleSearch.Searching
        scope.launch {
            val client = openSubtitles()
            if (client == null) {
                if (subtitleOwnerCurrent(owner, request)) subtitleSearch = null
                return@launch
            }
            try {
                val file = client.download(result, File(local.dir, "subtitles"))
                val loaded = withContext(live.worker) { loadSubtitleFile(owner, request, file) }
                // A file that did not load, or a request no longer current, leaves no store record
                // and no announcement.
                if (!loaded || !subtitleOwnerCurrent(owner, request)) return@launch
                // A fresh download always starts with zero delay, dropping any earlier nudge for
                // this key.
                store.put(
                    "local", "device", key,
                    buildJsonObject { put("path", JsonPrimitive(getAbsolutePath(file))); put("delayMs", JsonPrimitive(0)) },
                )
                log.add("subtitles: ${result.language} for ${t.label}")
                subtitleSearch = null
                say(w.app.subtitlesIn(languageDisplayName(result.language).ifEmpty { result.language }))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (subtitleOwnerCurrent(owner, request)) {
                    subtitleSearch = SubtitleSearch.Failed(
                        e.message ?: w.app.couldntDownloadSubtitles,
                    )
                }
            }
        }
    }

    /** Whether the watched title has a downloaded subtitle on record. */
    val hasOnlineSubtitles: Boolean
        get() = watching?.let { store.get("local", "device", subtitleKey(it)) } != null

    /** Nudge the downloaded subtitles in or out of sync for this title by [byMs],
     *  and persist the resulting delay while the owner is still current. */
    fun nudgeSubtitles(byMs: Long) {
        val t = watching ?: return
        val owner = optionsOwner()
        val key = subtitleKey(t)
        scope.launch {
            val delay = withContext(live.worker) { nudgeDelay(owner, byMs) } ?: return@launch
            if (!subtitleOwnerCurrent(owner)) return@launch
            // Only an existing record is updated; with none, the nudge is neither stored nor
            // announced.
            val kept = store.get("local", "device", key)?.value as? JsonObject ?: return@launch
            // Map plus replaces delayMs and keeps path and any other fields.
            store.put("local", "device", key, JsonObject(kept + ("delayMs" to JsonPrimitive(delay))))
            say(
                when {
                    // A delay of 1500 ms is spoken as "1.5"; -250 ms as "0.25" earlier.
                    delay > 0 -> w.app.subtitlesLater((delay / 1000.0).toString())
                    delay < 0 -> w.app.subtitlesEarlier((-delay / 1000.0).toString())
                    else -> w.app.subtitlesInStep
                },
            )
        }
    }

    /** Store key for a title's downloaded subtitles. */
    private fun subtitleKey(t: VodSession.Title): String {
        // Use the source the watched title came from, not whichever is selected later.
        val source = if (watching === t) watchingSourceFp else catalog.sourceFp
        // A movie gives "subtitles:<source>/<kind>/<id>", and an episode appends "/<episodeId>"; a
        // null source becomes the text "null".
        return "subtitles:${source}/${t.item.kind}/${t.item.id}${t.episode?.let { "/" + it.id } ?: ""}"
    }

}
