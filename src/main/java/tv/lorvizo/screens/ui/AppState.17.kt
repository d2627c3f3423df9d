package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import tv.lorvizo.lineup.CopyLinks
import tv.lorvizo.lineup.buildLineup
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Parental
import tv.lorvizo.screens.data.Store
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.sports.SportsFeedStore

class AppState(
    private val scope: CoroutineScope,
    private val live: LiveSession,
    private val store: Store,
    private val account: Account,
    private val library: Library,
    private val parental: Parental,
    private val sportsStore: SportsFeedStore,
    sportsShownState: MutableState<SportsView>,
    copiesChangedState: MutableState<Int>,
    private val copyJson: Json,
    private val picksSerializer: KSerializer<Map<String, String>>,
) {
    private var sportsShown: SportsView by sportsShownState

    private var sportsKey: List<Any?>? = null
    fun sports(): SportsView {
        val r = ready ?: return SportsView.EMPTY
        // Same dirty gate as `missed`: rebuild only when the inputs change; the
        // background fetch launches only when the key changed.
        val sec = nowMillis() / 1000
        val k = listOf(
            r,
            catalog.guide.value,
            catalog.sportsAhead.value,
            store.items,
            unlocked,
            parental.state.hasPin,
            kids,
            catalog.sourceFp,
            account.profileId,
            copiesChanged,
            // Re-key every 15 seconds while sports is active so a game
            // starting/finishing flips status within a quarter-minute instead
            // of waiting for the 5-min cadence; otherwise stay on the cheap
            // 5-min cadence.
            sec /
                // Non-empty `feed.events` means the first snapshot landed;
                // until then stay on the 5-min cadence.
                    (if (sportsStore.feed.events.isNotEmpty() && sportsActive) 15 else 300),
            sportsTick,
            sportsPrefs(),
            // Re-key on the revealed set and the live channel so a reveal
            // decision flips immediately.
            sportsRevealed,
            live.channel?.id,
            sportsVisitReveal,
        )
        // Keys are compared element by element. While a rebuild is still running, callers get the
        // previous view.
        sportsKey?.let { if (it.size == k.size && it.indices.all { i -> it[i] == k[i] }) return sportsShown }
        sportsKey = k
        // The view is built on Default, off the main thread — same pattern as `missed`.
        val channels = buildLineup(lineupInputs(r), "@all", unlocked, parental.state.hasPin, kids, limits)
        val follows = library.sportsFollows()
        val prefs = sportsPrefs()
        val revealed = sportsRevealed
        val channelId = live.channel?.id
        val visitReveal = sportsVisitReveal
        val lens = SportsLens(sportsStore, prefs, revealed, channelId, visitReveal)
        scope.launch(Dispatchers.Default) {
            // On failure the key stays set, so the build is not retried until an input changes.
            // Until then the old view stays on screen.
            runCatching { sportsView(r, channels, follows, lens) }
                .onFailure { log.add("sports: ${it.message}") }
                .getOrNull()
                ?.let {
                    // Writing inside a mutable snapshot publishes the new view and the reminder
                    // state together from the background thread.
                    Snapshot.withMutableSnapshot {
                        // A newer call replaces sportsKey with a different list, so this identity
                        // check drops results from builds that finished after the inputs changed
                        // again.
                        if (sportsKey === k) {
                            sportsShown = it
                            remindFollowed(it)
                        }
                    }
                }
        }
        return sportsShown
    }

    /**
     * Bumping this shared counter re-keys both views and the home copy revision.
     */
    private var copiesChanged: Int by copiesChangedState

    val homeCopyRevision: Int
        get() = copiesChanged

    /**
     * Saved copy tweaks, stored as JSON primitives under `"copyLinks:$fp"` /
     * `"copyPicks:$fp"` in the local device store and decoded on demand. A
     * missing entry or a parse failure means "keep the built-in copy".
     */
    private fun copyText(key: String): String? = (store.get("local", "device", key)?.value as? JsonPrimitive)?.content

    /**
     * A missing or undecodable entry falls back to the default CopyLinks().
     */
    fun copyLinks(fp: String): CopyLinks = copyText("copyLinks:$fp")
        ?.let { runCatching { copyJson.decodeFromString(CopyLinks.serializer(), it) }.getOrNull() }
        ?: CopyLinks()

    fun copyPicks(fp: String): Map<String, String> = copyText("copyPicks:$fp")
        ?.let { runCatching { copyJson.decodeFromString(picksSerializer, it) }.getOrNull() }
        ?: emptyMap()

    /**
     * Loads past guide data for the missed-programme channels so [missed] can
     * read it.
     */
    fun loadMissedPast() {
        val r = ready ?: return
        val channels = missedChannels(r, buildLineup(lineupInputs(r), "@all", unlocked, parental.state.hasPin, kids, limits))
        val now = nowMillis() / 1000
        // One call per day bucket d = 0..3, each d days back, for the channels
        // whose archive reaches that far.
        for (d in 0..3) {
            // archiveHours 48 loads days 0, 1 and 2 but not 3. Every channel qualifies for d = 0.
            val subset = channels.filter { it.archiveHours >= d * 24 }
            // For d = 2 the anchor time is now minus 172800 seconds.
            catalog.loadPast(subset, now - d * 86400L)
        }
    }

    /** Missed programmes, rebuilt in the background whenever the key changes (at least every 5 minutes). */
    private var missedKey: List<Any?>? = null
    fun missed(): MissedView {
        val r = ready ?: return MissedView.EMPTY
        val now = nowMillis() / 1000
        val k = listOf(
            r,
            catalog.guide.value,
            store.items,
            unlocked,
            parental.state.hasPin,
            kids,
            catalog.sourceFp,
            account.profileId,
            copiesChanged,
            now / 300,
            sportsTick,
            sportsPrefs(),
        )
        missedKey?.let { if (it.size == k.size && it.indices.all { i -> it[i] == k[i] }) return missedShown }
        missedKey = k
        val channels = buildLineup(lineupInputs(r), "@all", unlocked, parental.state.hasPin, kids, limits)
        val follows = library.sportsFollows()
        // Same off-main guard as [sports].
        val lens = SportsLens(sportsStore, sportsPrefs(), emptySet(), null)
        scope.launch(Dispatchers.Default) {
            runCatching { missedView(r, channels, follows, lens) }
                .onFailure { log.add("sports (missed): ${it.message}") }
                .getOrNull()
                ?.let {
                    Snapshot.withMutableSnapshot {
                        // A stale build is discarded the same way as in sports.
                        if (missedKey === k) missedShown = it
                    }
                }
        }
        return missedShown
    }

    companion object
}
