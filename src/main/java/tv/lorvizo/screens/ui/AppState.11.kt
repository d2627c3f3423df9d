package tv.lorvizo.screens.ui

import tv.lorvizo.account.SourceFingerprint
import tv.lorvizo.lineup.AdultContent
import tv.lorvizo.lineup.AdultHub
import tv.lorvizo.lineup.AdultTrail
import tv.lorvizo.nav.PlaySet
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind

class AppState(
    private val prefs: Prefs,
    private val library: Library,
    private val live: LiveSession,
) {
    private val playSet = PlaySet<Page, Pair<String, String>>()
    private var resultsList: List<Pair<PlaylistEntry, SourceChannel>> = emptyList()
    /** Por catálogo: (estado pronto, notAdult) usados no cálculo e o resultado. */
    private var adultMemo: Map<Catalog, Pair<Pair<Catalog.State.Ready, Set<String>>, AdultContent.Adult>> = emptyMap()
    var adultPicked: Boolean = false

    class HubChannels(val entry: PlaylistEntry, val heading: String, val channels: List<SourceChannel>)

    /** Toca um canal do cofre, com as fileiras abertas como conjunto de resultados. */
    fun playHubChannel(entry: PlaylistEntry, channel: SourceChannel, fill: Boolean = false) {
        val shut = AdultHub.shutRows(prefs.adultHubShut)
        val rows = hubChannels().filter { it.heading !in shut }
        val list = rows.flatMap { row -> row.channels.map { row.entry to it } }
        /**
         * Index is -1 when the channel sits in a shut row or is not found.
         */
        val index = list.indexOfFirst { it.first.id == entry.id && it.second.id == channel.id }
        playFromResults(Page.Adult, list, index, fill)
    }

    /** Toca um canal dentro do conjunto dado, sem repetir ids, na playlist atual. */
    fun playInSet(page: Page, channels: List<SourceChannel>, channel: SourceChannel, fill: Boolean = false) {
        if (!ordinaryAllowed) return
        val entry = current ?: return
        // distinctBy keeps the first channel per id, so the searched index matches the list that
        // is played.
        val list = channels.distinctBy { it.id }.map { entry to it }
        playFromResults(page, list, list.indexOfFirst { it.second.id == channel.id }, fill)
    }

    val inHub: Boolean
        get() = page == Page.Adult || page == Page.Sports || page == Page.Search

    fun watchReminded(channel: SourceChannel) {
        // An empty group still yields a one-channel set, so the reminded channel is always in it.
        val siblings = channelsIn(channel.groupId).ifEmpty { listOf(channel) }
        playInSet(page, siblings, channel, fill = true)
        // playInSet may return early, so live starts here only if that channel is not already
        // playing.
        if (live.channel?.id != channel.id) watchLive(channel)
    }

    fun sidebarPictureClicked() {
        fill()
    }

    val showsResultsPreview: Boolean
        get() = resultsPage != null && resultsPage == page && previews(page)

    fun playingResult(entry: PlaylistEntry, channel: SourceChannel): Boolean =
        resultsPage != null &&
        live.channel?.id == channel.id &&
        playingSourceFp == SourceFingerprint.of(entry.config)

    /** Sai do conjunto; sem menu restante, some a estante de resultados. */
    fun leaveSet(to: Page?) {
        // With no target the set is cleared and live is never stopped. Otherwise leave decides
        // whether playback stops.
        val stops = if (to == null) { playSet.clear(); false } else playSet.leave(to)
        // Once no menu remains, the results page and list are cleared together so they cannot
        // outlive the set.
        if (playSet.menu == null) { resultsPage = null; resultsList = emptyList() }
        if (stops) live.stop()
    }

    /** Troca a playlist atual pela da entrada, se ela tiver catálogo carregado. */
    fun useForResults(entry: PlaylistEntry) {
        val next = catalogs[entry.id] ?: return
        // Identity check: the same catalog keeps its group and highlight untouched.
        if (next === catalog) return
        if (watching != null) stopWatching()
        current = entry
        catalog = next
        groupId = "@all"
        highlighted = null
    }

    /** Anda no conjunto de resultados, só se o que toca ainda é o item atual dele. */
    private fun zapResults(delta: Int): Boolean {
        val from = playSet.menu ?: return false
        // From another page, zapping works only while filled or full screen.
        if (page != from && !filled && !fullScreen) return false
        // The set's current item is the pair (playlist id, live channel id). If what plays no
        // longer matches it, playback moved elsewhere, so the set is dropped instead of stepped.
        if (playSet.current != (current?.id to live.channel?.id)) {
            leaveSet(null)
            return false
        }
        playSet.step(delta) ?: return false
        // getOrNull guards an index that is out of range for the stored list.
        val (entry, ch) = resultsList.getOrNull(playSet.index) ?: return false
        useForResults(entry)
        play(ch)
        return true
    }

    /** Abre o título com o catálogo certo já montado. */
    fun openHubTitle(entry: PlaylistEntry, item: VodItem) {
        if (ordinaryAllowed) { useForResults(entry); openTitle(item) }
    }

    internal fun watchingAdult(): Boolean {
        val fp = catalog.sourceFp
        /** Com título aberto, vale ele, não o ao vivo que ficou atrás. */
        watching?.let { return it.channelId?.let { id -> adultChannel(fp, id) } ?: adultTitle(fp, it.item) }
        return live.channel?.let { adultChannel(fp, it.id) } ?: false
    }

    val adultOut: Boolean get() = AdultTrail.on(prefs.adultOutOfHistory, limits.hubOn)

    val historySwitchShown: Boolean get() = adultOffered && !limits.hubOn

    val adultOffered: Boolean get() {
        val adult = limits.adult
        /** Há algum grupo ao vivo ou categoria adulta que os limites do perfil não escondem? */
        val anything = catalogs.values.any { c ->
            val fp = c.sourceFp
            // A catalog that is not Ready counts as having no adult group, but its VOD categories
            // are still checked.
            adultOf(c)?.groups?.any { !limits.hidesGroup(fp, "live", it) } ?: false ||
                c.vodCategories.value.any { cat ->
                    AdultContent.category(cat, library.notAdult(fp)) && !limits.hidesCategory(fp, cat.id)
                }
        }
        return AdultTrail.offered(adult, anything)
    }

    /** Adulto do catálogo pronto, recalculado só quando o estado ou o notAdult mudam. */
    private fun adultOf(c: Catalog): AdultContent.Adult? {
        val ready = c.state.value as? Catalog.State.Ready ?: return null
        val notAdult = library.notAdult(c.sourceFp)
        // Reuse needs the very same Ready object (identity, not equality) and an equal notAdult
        // set. A new Ready with equal content still recomputes.
        adultMemo[c]?.takeIf { it.first.first === ready && it.first.second == notAdult }
            ?.let { return it.second }
        val memo = AdultContent.of(ready.groups, ready.channels, notAdult)
        adultMemo = adultMemo + (c to ((ready to notAdult) to memo))
        return memo
    }

    private fun catalogOf(fp: String): Catalog? = catalogs.values.firstOrNull { it.sourceFp == fp }
    fun adultChannel(fp: String, channelId: String): Boolean =
        adultOf(catalogOf(fp) ?: return false)?.channels?.contains(channelId) == true

    private fun adultGroup(groupId: String): Boolean = adultOf(catalog)?.groups?.contains(groupId) == true
    fun adultTitle(fp: String, item: VodItem): Boolean = when {
        item.censored -> true
        /** Em catch-up, o id começa com o id do canal, antes do '@'. */
        item.kind == VodKind.Catchup -> adultChannel(fp, item.id.substringBefore('@'))
        else -> {
            val notAdult = library.notAdult(fp)
            catalogOf(fp)?.vodCategories?.value?.find { it.id == item.categoryId }
                ?.let { AdultContent.category(it, notAdult) } == true
        }
    }
    fun adultCategory(categoryId: String): Boolean =
        catalog.vodCategories.value.find { it.id == categoryId }
            ?.let { AdultContent.category(it, library.notAdult(catalog.sourceFp)) } == true
}
