package tv.lorvizo.screens.ui

import tv.lorvizo.lineup.AdultHub
import tv.lorvizo.lineup.LineupEntry
import tv.lorvizo.lineup.LineupInputs
import tv.lorvizo.lineup.buildLineup
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.Marks
import tv.lorvizo.screens.data.Parental
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.data.Store
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.words.w

class AppState(
    private val store: Store,
    private val marks: Marks,
    private val parental: Parental,
) {
    /** One source's share of the Adult Hub: a channel row under its heading. */
    class HubChannels(val entry: PlaylistEntry, val heading: String, val channels: List<SourceChannel>)

    private var hubMemo: Pair<List<Any?>, List<HubChannels>>? = null

    /** The Adult Hub rows: flagged groups as whole rows, the remaining flagged channels of a
     *  source in one row. Re-derived only when the inputs change. */
    fun hubChannels(): List<HubChannels> {
        // Returns before the memo is read or written.
        if (!limits.hubOn) return emptyList()
        // Compared by equality; a catalog turning Ready changes its state value, so it joins the
        // rows on the next call.
        val key = listOf(catalogs.values.map { it.state.value }, store.items, unlocked, parental.state.hasPin, kids, scoped)
        hubMemo?.let { (k, v) -> if (k == key) return v }
        // The lineup is built with the adult scope switched off.
        val shown = limits.copy(adult = false)
        val out = scoped.flatMap { e ->
            val c = catalogs[e.id] ?: return@flatMap emptyList()
            val r = c.state.value as? Catalog.State.Ready ?: return@flatMap emptyList()
            val a = adultOf(c) ?: return@flatMap emptyList()
            val fp = c.sourceFp
            val line = buildLineup(
                     LineupInputs(fp, r.groups, r.channels, marks.channels(fp), marks.groups(fp), adult = a),
                     "@all", unlocked, parental.state.hasPin, kids, shown,
                 )
            val mine = line.visible.filter { it.id in a.channels }.groupBy { it.groupId }
            // Keeps lineup order and drops groups with no flagged visible channel, so getValue
            // below always finds a list.
            val groups = line.entries.filter { it.kind == LineupEntry.Kind.Group && it.id in mine }
            // Each flagged group becomes its own row; flagged channels from unflagged groups are
            // pooled into one row per source, omitted when empty.
            groups.filter { it.id in a.groups }.map { g ->
                HubChannels(e, AdultHub.heading(e.name, g.title, scoped.size), mine.getValue(g.id))
            } + groups.filter { it.id !in a.groups }.flatMap { mine.getValue(it.id) }
                .takeIf { it.isNotEmpty() }
                ?.let { listOf(HubChannels(e, AdultHub.flaggedHeading(e.name, w.settings.adultHubFlaggedOne, scoped.size), it)) }
                .orEmpty()
        }
        hubMemo = key to out
        return out
    }
}
