package tv.lorvizo.screens.ui

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tv.lorvizo.lineup.AdultContent
import tv.lorvizo.lineup.FavouritesAcross
import tv.lorvizo.lineup.Lineup
import tv.lorvizo.lineup.LineupInputs
import tv.lorvizo.lineup.buildLineup
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Marks
import tv.lorvizo.screens.data.Parental
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.data.Store
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.words.w

class AppState(
    val store: Store,
    val prefs: Prefs,
    val account: Account,
    val library: Library,
    val marks: Marks,
    val parental: Parental,
) {
  val live = LiveSession()

  // Lineups of catalogs other than the browsed one, keyed by catalog and group, each stored with
  // the inputs it was built from so a changed input rebuilds it.
  private var otherLineupMemo: Map<Pair<Catalog, String>, Pair<List<Any?>, Lineup>> = emptyMap()

  /**
   * The lineup of any playlist's catalog: the browsed catalog answers through [lineup], every other
   * one is built from the shared store and memoized. An unloaded catalog yields an empty lineup.
   */
  fun lineupOf(sourceCatalog: Catalog, selected: String): Lineup {
    // The browsed catalog is answered through lineup and never enters this memo; only other
    // catalogs are cached here.
    if (sourceCatalog === catalog) return lineup(selected)
    val ready = sourceCatalog.state.value as? Catalog.State.Ready ?: return Lineup()
    // Read once so the key, the Library and the inputs all use the same fingerprint.
    val fp = sourceCatalog.sourceFp
    // Every value that can change the built lineup goes into the key, so a change in any of them,
    // such as the store items, the unlock or the words tag, misses the memo and rebuilds.
    val key = listOf(
      ready, store.items, selected, unlocked, parental.state.hasPin, kids, fp, account.profileId, copiesChanged,
      w.tag,
    )
    // A cached lineup is reused only when its stored key equals the current one.
    otherLineupMemo[sourceCatalog to selected]?.let { (memoKey, lineup) -> if (memoKey == key) return lineup }
    // A separate Library bound to this catalog's fingerprint, so favourites, recents and lists are
    // read for that source rather than the browsed one.
    val theirs = Library(store, { account.profileId }, { fp })
    val lists = theirs.lists()
    val built = buildLineup(
      LineupInputs(
        fp, ready.groups, ready.channels, marks.channels(fp), marks.groups(fp), lists.map { it.key to it.name },
        lists.associate { it.key to theirs.favourites(it.key, fp) }, theirs.recent(),
        AdultContent.of(ready.groups, ready.channels, library.notAdult(fp)),
        copyLinks(fp), copyPicks(fp),
      ),
      selected, unlocked, parental.state.hasPin, kids, limits,
    )
    // Entries of catalogs that are gone are dropped along the way.
    otherLineupMemo = otherLineupMemo.filterKeys { (cat, _) -> cat in catalogs.values } + ((sourceCatalog to selected) to (key to built))
    return built
  }

  /**
   * Whether a favourite list group is gathered across playlists, as the All lists and chosen
   * playlist settings decide.
   */
  fun favouritesGather(group: String = groupId): Boolean = group.startsWith("@list:") && FavouritesAcross.gathers(
    playlists.size, prefs.allPlaylists, prefs.chosenPlaylist,
  )

  /** Live-tab rows of [group]: the browsed lineup's channels, or a favourite list merged across playlists. */
  fun liveRows(group: String = groupId): List<LiveRow> {
    if (!favouritesGather(group)) {
      val l = lineup(group)
      // All rows share the browsed catalog's fingerprint, the current playlist and the same
      // lineup.
      return l.channels.map { LiveRow(it, catalog.sourceFp, current, catalog, l) }
    }
    val listKey = group.removePrefix("@list:")
    // Playlists with no catalog are skipped, so they add no rows.
    val perPlaylist = playlists.mapNotNull { entry ->
      val cat = catalogs[entry.id] ?: return@mapNotNull null
      val lineup = lineupOf(cat, group)
      lineup.channels.map { LiveRow(it, cat.sourceFp, entry, cat, lineup) }
    }
    // A group "@list:fav" gives the prefix "fav/", and a store key "fav/abc" maps channel "abc" to
    // its addedAt number, or to updatedAt when that field is missing or not a number.
    val prefix = "$listKey/"
    // When each favourite of the list was added, falling back to its last update.
    val addedAt = store.of(account.profileId, "favourite")
      .filter { it.key.startsWith(prefix) }
      .associate { item ->
        item.key.removePrefix(prefix) to ((item.value as? JsonObject)?.get("addedAt")?.let { (it as? JsonPrimitive)?.content?.toLongOrNull() } ?: item.updatedAt)
      }

    // A row whose channel has no favourite entry under this list gets a null time.
    return FavouritesAcross.merge(perPlaylist) { row -> addedAt[row.channel.id] }
  }

  /** A row for [channel] as listed in [sourceCatalog]'s full lineup. */
  fun liveRowOf(channel: SourceChannel, sourceCatalog: Catalog = catalog): LiveRow = LiveRow(channel, sourceCatalog.sourceFp, entryOf(sourceCatalog), sourceCatalog, lineupOf(sourceCatalog, "@all"))

  /** The playlist a catalog was built from -- `current` while browsing, the saved entry for another's. */
  fun entryOf(sourceCatalog: Catalog): PlaylistEntry? = playlists.firstOrNull { catalogs[it.id] === sourceCatalog } ?: current.takeIf { sourceCatalog === catalog }

  /** The catalog of the source actually playing, else the browsed one. */
  fun playingCatalog(): Catalog = playingSourceFp?.let { fp -> catalogs.values.firstOrNull { it.sourceFp == fp } } ?: catalog

  /** The playlist of the source actually playing. */
  fun playingEntry(): PlaylistEntry? = entryOf(playingCatalog())

  /** The row actually playing off its own source -- see [LiveRow]. */
  fun playingRow(): LiveRow? = live.channel?.let { liveRowOf(it, playingCatalog()) }

  /**
   * Matched by the source it was played from as well as the channel id, so rows sharing an id
   * across playlists are not all marked at once.
   */
  fun isPlaying(row: LiveRow, status: LiveSession.Status = live.status.value): Boolean = status !is LiveSession.Status.Idle && live.channel?.id == row.channel.id &&
    (playingSourceFp == null || playingSourceFp == row.fp)

  /** The lineup inputs of the browsed catalog, read from [r]. */
  fun lineupInputs(r: Catalog.State.Ready): LineupInputs {
    // Unlike lineupOf, this reads the browsed library directly.
    val fp = catalog.sourceFp
    val lists = library.lists()
    return LineupInputs(
      fp,
      r.groups,
      r.channels,
      marks.channels(fp),
      marks.groups(fp),
      lists.map { it.key to it.name },
      lists.associate { it.key to library.favourites(it.key) },
      library.recent(),
      AdultContent.of(r.groups, r.channels, library.notAdult(fp)),
      copyLinks(fp),
      copyPicks(fp),
    )
  }

  /** Home mixes every playlist on request -- else only the browsed one. */
  fun homeChannelSources(): List<Pair<PlaylistEntry, Catalog>> = (if (homeMixes) playlists else listOfNotNull(current)).mapNotNull { entry -> catalogs[entry.id]?.let { entry to it } }
}
