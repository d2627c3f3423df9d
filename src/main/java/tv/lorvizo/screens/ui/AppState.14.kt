package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Marks
import tv.lorvizo.screens.data.Parental
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.data.Store

class AppState(
  private val store: Store,
  private val prefs: Prefs,
  private val account: Account,
  private val library: Library,
  private val marks: Marks,
  private val parental: Parental,
) {
  /**
   * Each ready source's home catalogue, memoised together with the inputs it was
   * built from: a catalogue is rebuilt only when one of those inputs changes.
   */
  private var homeCatalogueMemo: Map<Catalog, Pair<List<Any>, HomeCatalogue>> = emptyMap()

  /**
   * The lineup for each ready source the home shows, built with the source's own
   * fingerprint, its marks, lists, copies and the profile's adult and kids settings.
   */
  private fun homeCatalogues(): List<HomeCatalogue> {
    // Sources whose catalogue is not Ready yet are skipped, so they get no home catalogue and no
    // rows.
    val ready = homeChannelSources().mapNotNull { (entry, cat) ->
      val r = cat.state.value as? Catalog.State.Ready ?: return@mapNotNull null
      // The key is compared by list equality, so a change to any one of these inputs causes a
      // rebuild. Anything else the lineup reads must be added here, or a stale catalogue is
      // returned.
      val key = listOf(entry, r, store.items, account.profileId, unlocked, parental.state.hasPin, kids, prefs.adultHub, cat.sourceFp, copiesChanged)
      val cached = homeCatalogueMemo[cat]
      if (cached != null && cached.first == key) return@mapNotNull cached.second
      val fp = cat.sourceFp
      // The profile id is read on each call, while the fingerprint is fixed to this source.
      val lib = Library(store, { account.profileId }, { fp })
      val lists = lib.lists()
      val entity = tv.lorvizo.lineup.LineupInputs(
        sourceFp = fp, groups = r.groups, channels = r.channels,
        channelMarks = marks.channels(fp),
        groupMarks = marks.groups(fp),
        lists = lists.map { it.key to it.name },
        favourites = lists.associate { it.key to lib.favourites(it.key) },
        recent = lib.recent(),
        adult = tv.lorvizo.lineup.AdultContent.of(r.groups, r.channels, library.notAdult(fp)),
        copies = copyLinks(fp),
        copyPicks = copyPicks(fp),
      )
      val line = tv.lorvizo.lineup.buildLineup(entity, "@all", unlocked, parental.state.hasPin, kids, limits)
      val built = HomeCatalogue(entry, cat, r, entity, line)
      // Remember only the catalogues still live: drop the ones whose source has
      // gone away so the memo doesn't keep growing.
      homeCatalogueMemo = homeCatalogueMemo.filterKeys { it in catalogs.values } + (cat to (key to built))
      built
    }
    return ready
  }

  /**
   * One row per visible, unlocked, non-adult group of each home source, holding
   * the group's shown channels with their copies collapsed. Groups left without
   * channels get no row.
   */
  fun homeChannelGroups(): List<HomeChannelGroup> = homeCatalogues().flatMap { hc ->
    val fp = hc.catalog.sourceFp
    val r = hc.state
    val line = hc.lineup
    val snap = line.entries.filter { it.kind == tv.lorvizo.lineup.LineupEntry.Kind.Group && !it.hidden && !it.locked && it.id !in hc.input.adult.groups }
    val safeGroups = snap.mapTo(HashSet()) { it.id }
    // Channels that may show: not censored, not adult, and in one of the groups above.
    val pool = line.byId.filterValues { !it.censored && it.id !in hc.input.adult.channels && it.groupId in safeGroups }
    val byGroup = pool.values.groupBy { it.groupId }
    // Gives each channel's position in the source. For channels [a, b, c] this is a→0, b→1, c→2.
    val order = r.channels.withIndex().associate { (i, c) -> c.id to i }
    // Each tile's combined "source/station" id, mapped to the "source/…" id of the
    // copy it collapses to.
    val stations = line.byId.keys.associate { id -> (fp + "/" + id) to (fp + "/" + (line.copies.of(id)?.key ?: id)) }
    // Channels with a mark come first, then follow source order. An id missing from the source
    // sorts last. With c marked, [a, b, c] becomes [c, a, b].
    snap.mapNotNull { g ->
      val channels = line.copies.collapse(
        (byGroup[g.id] ?: emptyList<tv.lorvizo.source.SourceChannel>())
          .sortedWith(compareBy({ if (hc.input.channelMarks[it.id] != null) 0 else 1 }, { order[it.id] ?: Int.MAX_VALUE })),
        { it.id }, hc.input.copyPicks, pool,
      )
      // A group whose channels were all filtered out or collapsed away gets no row.
      if (channels.isEmpty()) null
      else HomeChannelGroup("$fp/${g.id}", g.title, fp, hc.entry, hc.catalog, channels, stations, account.profileId)
    }
  }

  /**
   * The user's favourite and recent channels that are found in the home sources,
   * favourites in their saved order and recents newest first, one per station.
   */
  fun homeOwnChannels(): Pair<List<HomeOwnChannel>, List<HomeOwnChannel>> {
    // If two catalogues share a fingerprint, the later one wins.
    val bySource = homeCatalogues().associateBy { it.catalog.sourceFp }
    // Favourite keys are matched on the text after the first '/', while recent keys are matched
    // whole.
    val favs = store.of(account.profileId, "favourite").sortedBy { it.position }
      .mapNotNull { homeOwnChannelsRef(bySource, it.key.substringAfter('/')) }
      .distinctBy { it.station }
    val recent = store.of(account.profileId, "recent").sortedByDescending { it.position }
      .mapNotNull { homeOwnChannelsRef(bySource, it.key) }
      .distinctBy { it.station }
    return favs to recent
  }

}
