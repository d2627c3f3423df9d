package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import tv.lorvizo.account.SourceFingerprint
import tv.lorvizo.lineup.AdultContent
import tv.lorvizo.lineup.AdultHub
import tv.lorvizo.nav.PlaySet
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Marks
import tv.lorvizo.screens.data.Parental
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.titleCase
import tv.lorvizo.words.w

class AppState(
  private val live: LiveSession,
  private val library: Library,
  private val marks: Marks,
  private val parental: Parental,
  val playSet: PlaySet<Page, Pair<String, String>>,
  private var resultsList: List<Pair<PlaylistEntry, SourceChannel>>,
) {
  /**
   * Compose state, so screens reading it recompose when a results page starts playback; only this
   * class sets it.
   */
  var resultsPage: Page? by mutableStateOf(null)
    private set

  /** Hub rows of one [kind] across every scoped source: each source's whole
    * adult categories first, then one pooled row of the censored titles from
    * its ordinary categories. */
  fun hubTitles(kind: VodKind): List<HubTitles> {
    // With the hub off, no source contributes rows, even ones with adult categories loaded.
    if (!limits.hubOn) return emptyList()
    return scoped.flatMap { e ->
      val c = catalogs[e.id] ?: return@flatMap emptyList()
      val fp = c.sourceFp
      val adultOk = library.notAdult(fp)
      val loaded = c.vod.value
      val catsById = c.vodCategories.value.associateBy { it.id }
      // Categories the profile doesn't hide that hold titles of [kind] and are
      // either adult or carry censored titles.
      val adultIds =
        c.vodCategories.value
          .filter { cat ->
            val items = loaded[cat.id].orEmpty()
            !limits.hidesCategory(fp, cat.id) &&
              items.any { it.kind == kind } &&
              (AdultContent.category(cat, adultOk) || items.any { it.censored })
          }.map { it.id }
      val vodMarks = vodMarksOf(fp, kind)
      // Without a parent PIN every marked category is open; with one, only the
      // "vod:" grants in [unlocked].
      val open =
        if (!parental.state.hasPin) {
          // Without a PIN, every marked category counts as open.
          vodMarks.keys
        } else {
          // Grants are stored as "vod:<id>"; only that prefix is kept, and it is stripped to match
          // category ids.
          unlocked.filter { it.startsWith("vod:") }.map { it.removePrefix("vod:") }.toSet()
        }
      val allowed =
        VodGroups.rows(adultIds, vodMarks, open, limits.lockedOut)
      // Whole adult categories, one row each.
      val wholeRows =
        allowed.mapNotNull { (id, name) ->
          catsById[id]?.takeIf { AdultContent.category(it, adultOk) }?.let { cat ->
            val items = loaded[id].orEmpty().filter { it.kind == kind }
            HubTitles(
              e,
              id,
              AdultHub.heading(e.name, (name ?: cat.title).titleCase(), scoped.size),
              items,
              maxOf(c.total(id), items.size),
              true,
            )
          }
        }
      // Censored titles from ordinary categories, pooled into one row per source.
      val flagged =
        allowed
          .filter { (id, _) -> catsById[id]?.let { !AdultContent.category(it, adultOk) } == true }
          .flatMap { (id, _) -> loaded[id].orEmpty().filter { it.kind == kind && it.censored } }
      val groups =
        if (flagged.isEmpty()) {
          emptyList()
        } else {
          listOf(
            HubTitles(
              e,
              "",
              AdultHub.flaggedHeading(e.name, w.settings.adultHubFlaggedOne, scoped.size),
              flagged,
              flagged.size,
              false,
            ),
          )
        }
      wholeRows + groups
    }
  }

  /** Opens every adult category of the scoped sources that the profile doesn't
    * hide and that isn't loaded yet. */
  fun openHubCategories() {
    if (!limits.hubOn) return
    scoped.forEach { e ->
      val c = catalogs[e.id] ?: return@forEach
      val fp = c.sourceFp
      val adultOk = library.notAdult(fp)
      c.vodCategories.value
        .filter { AdultContent.category(it, adultOk) && !limits.hidesCategory(fp, it.id) && !c.vod.value.containsKey(it.id) }
        .forEach { c.open(it.id) }
    }
  }

  /** True for the pages whose results play with previews: Search, Adult and Sports. */
  fun previews(p: Page) = p == Page.Search || p == Page.Adult || p == Page.Sports

  /** Plays the result at [index] of [list] opened from [page] and keeps the list;
    * a channel already playing from the same source is not started again. */
  fun playFromResults(page: Page, list: List<Pair<PlaylistEntry, SourceChannel>>, index: Int, fill: Boolean = false) {
    if (!ordinaryAllowed) return
    // An index outside the list is ignored and changes nothing.
    val (entry, picked) = list.getOrNull(index) ?: return
    // The play set is updated even when the channel keeps playing.
    val stage = playSet.play(
      page, list.map { (e, ch) -> e.id to ch.id }, index, previews(page), fill,
      page == Page.Adult,
    )
    // Matching the source fingerprint as well as the id stops a same-id channel from another
    // source counting as already playing.
    val already =
      live.channel?.id == picked.id &&
        playingSourceFp == SourceFingerprint.of(entry.config) &&
        live.status.value !is LiveSession.Status.Idle
    // The list is stored even when playback isn't restarted.
    resultsPage = page; resultsList = list
    useForResults(entry)
    if (!already) play(picked)
    filled = stage == PlaySet.Stage.Full
  }

}
