package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.lorvizo.home.HomeStart
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.data.Store
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.sports.FightCard
import tv.lorvizo.sports.MotorsportSeries
import tv.lorvizo.sports.SportsFeedStore
import tv.lorvizo.sports.SportsLeagues
import tv.lorvizo.words.w

class AppState(
  private val store: Store,
  private val prefs: Prefs,
  private val account: Account,
  private val library: Library,
  val sportsStore: SportsFeedStore,
) {
  /** The home channel view and picker state. */
  fun homeStart(
    groups: List<HomeChannelGroup>,
    at: Long = nowMillis(),
    forPicker: Boolean = false,
  ): HomeStart.View {
    val (favs, recents) = homeOwnChannels()
    val layout = library.homeLayout(kids).layout
    // In picker mode the section, recents and sports flags are forced on whatever the layout says.
    // A channel with no station name shows its "fp/id" key instead.
    return HomeStart.of(
      HomeStart.Facts(
        groups = groups.map { g ->
          HomeStart.Group(
            tag = g.key,
            fp = g.fp,
            channels = g.channels.map { c ->
              HomeStart.Channel(
                station = "${g.fp}/${c.id}",
                name = g.stations["${g.fp}/${c.id}"] ?: "${g.fp}/${c.id}",
                airing = g.catalog.nowNext(c.id).first != null,
              )
            },
          )
        },
        favourites = favs.mapTo(HashSet()) { it.station },
        recents = recents.mapTo(HashSet()) { it.station },
        kids = kids,
        sectionOn = forPicker || layout.isOn("channels"),
        recentsOn = forPicker || layout.isOn("recent"),
        sportsOn = forPicker || layout.shown.isNotEmpty(),
        firstSeenAt = prefs.homeFirstSeenAt,
        pickDismissed = prefs.homePickDismissed,
        at = at,
      ),
    )
  }

  /**
   * The user's picked home channels: the stations of the "default" favourites that one of the
   * given groups shows. Favourite keys are mapped to stations through the groups' station maps.
   */
  fun homePicked(groups: List<HomeChannelGroup>): Set<String> {
    // Groups that share a fingerprint share one station map, so only the first group of each is
    // read. When a key appears in several maps, the last one wins.
    val stations = groups.distinctBy { it.fp }
      .flatMap { it.stations.entries }.associate { it.key to it.value }
    val inGroups = groups.flatMap { g -> g.channels.map { g.station(it) } }.toSet()
    // Favourite keys are "default/" plus "fp/id", e.g. "default/a1/7". Cutting at the first '/'
    // leaves "a1/7" for the station lookup, and favourites with no mapped station are dropped.
    return store.of(account.profileId, "favourite")
      .filter { it.key.startsWith("default/") }
      .mapNotNull { stations[it.key.substringAfter('/')] }
      .filterTo(HashSet()) { it in inGroups }
  }

  /** Pick/unpick a channel for the home channel view. */
  fun setHomePicked(group: HomeChannelGroup, channel: SourceChannel, on: Boolean) {
    // Kids profiles and groups of other profiles never persist picks.
    if (kids || group.profileId != account.profileId) return
    // The group must come from one of the home channel sources.
    if (homeChannelSources().none { (e, c) ->
        e.id == group.entry.id && c.sourceFp == group.fp
      }
    ) return
    // An unpick passes even when the group is off screen, so the list can still be cleaned.
    if (on && !homeChannelGroups().any { g -> g.key == group.key && g.channels.any { it.id == channel.id } }) return
    val list = "default"
    val p = account.profileId
    val key = "${group.fp}/${channel.id}"
    if (on) {
      // Create the favourites list on first pick.
      if (store.get(p, "favlist", list) == null) {
        store.put(p, "favlist", list, buildJsonObject {
          put("name", w.home.favourites)
          put("position", 0)
        })
      }
      // Picking a channel that is already picked rewrites its entry and refreshes addedAt.
      store.put(p, "favourite", "$list/$key", buildJsonObject {
        put("addedAt", nowMillis())
        put("channelName", channel.name)
      })
    } else {
      // Remove every favourite of this group that maps to the same station.
      val station = group.stations[key] ?: key
      store.of(p, "favourite")
        .filter {
          // Only favourites of this group's fingerprint match, and different channel ids that map
          // to the same station are cleared together.
          it.key.startsWith("$list/${group.fp}/") &&
            (group.stations[it.key.substringAfter('/')] ?: it.key.substringAfter('/')) == station
        }
        .forEach { store.put(p, "favourite", it.key, null) }
    }
  }

  val shownLineup: Catalog.State.Ready?
    get() = ready

  /**
   * These are Compose state, so composables that read them recompose when they are set.
   */
  var sportsTick: Int by mutableStateOf(0)
  var sportsFeedOn: Boolean by mutableStateOf(false)
  var sportsLeagues: SportsLeagues by mutableStateOf(SportsLeagues())
  var motorsport: List<MotorsportSeries> by mutableStateOf(emptyList())
  var fightCards: List<FightCard> by mutableStateOf(emptyList())

  var seriesIndex: Int by mutableStateOf(0)
}
