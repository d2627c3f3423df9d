package tv.lorvizo.screens.ui

import tv.lorvizo.account.PlaylistRoom
import tv.lorvizo.account.SourceFingerprint
import tv.lorvizo.connections.ConnectedSource
import tv.lorvizo.connections.ConnectionMemory
import tv.lorvizo.connections.ConnectionTiming
import tv.lorvizo.connections.PlaylistConnections
import tv.lorvizo.portal.SessionStore
import tv.lorvizo.screens.compat.envVar
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.data.Store
import tv.lorvizo.screens.data.stalkerSource
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.source.AddressMemory
import tv.lorvizo.source.AddressedSource
import tv.lorvizo.source.Addresses
import tv.lorvizo.source.M3uSource
import tv.lorvizo.source.Source
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.source.XtreamSource
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

class AppState(
  private val log: EventLog, private val given: SourceConfig?, private val dev: Boolean,
  private val live: LiveSession, private val store: Store, private val prefs: Prefs, private val account: Account,
  private val library: Library
) {

  companion object

  /** Rebuild the active and paused playlists and their catalogs, and
   *  stop playback whose source is no longer among them. */
  fun playlistChanged() {
    val (entries, tier) = entries()
    val signedIn = account.saved
    // Ids of the account's enabled playlists, in the account's order.
    val order = signedIn?.playlists?.sortedBy { it.order }
      ?.filter { it.enabled }?.map { it.id }
    val updated = if (order != null)
      // Signed in, the account's order and the tier pick the active playlists; signed out, the
      // first tier entries are active. Everything else is paused.
      entries.filter { it.id in PlaylistRoom.active(order, tier) } else entries.take(tier)
    playlists = updated; pausedPlaylists = entries - updated.toSet()
    val previous = catalogs
    val next = mutableMapOf<String, Catalog>()
    for (e in updated) {
      val token = account.connections(e.id)
      // Adding, removing or changing the connection set changes this key, and so rebuilds the
      // catalog.
      val cid = token?.toString() ?: ""
      val before = previous[e.id]
      // Keep a catalog only while its config and connection set have both held.
      next[e.id] = if (before != null && before.config == e.config && before.connectionsKey == cid) before else newCatalog().also {
        // Minutes to seconds, e.g. 90 becomes 5400.
        it.guideOffset = guideOffsetMin(e) * 60L
        it.playlistName = e.name
        // Catch-up days are measured from the lineup only in dev builds.
        it.onLineup = { l -> if (dev) {
          ConnectedSource.measureCatchupDays(l, false)?.let {
            library.catchupDays = it
          }
        } }
        // Only a playlist with connections gets its main source wrapped by connected().
        it.load(e.config, sessionFor(e), account.sharedSession(e.id), cid,
          token?.let { c -> { mainSource: Source -> connected(e, mainSource, c) } },
          { c, i -> openAt(e, c, "main", i) }, addressMemory(e, "main"))
      }
    }
    catalogs = next
    // Prefer the chosen playlist, then the account's, then the current one, then the first.
    val want = prefs.chosenPlaylist?.let { fp ->
      updated.firstOrNull { runCatching { SourceFingerprint.of(it.config) }.getOrNull() == fp }
    } ?: updated.firstOrNull { it.id == signedIn?.playlistId }
    ?: updated.firstOrNull { it.id == current?.id } ?: updated.firstOrNull()
    // The catalog is compared by identity, so a rebuilt catalog for the same playlist still counts
    // as a change.
    val wantedId = want?.id; val unchanged = wantedId == current?.id
      && want?.let { next[it.id] } === catalog
    if (!unchanged) {
      // Stop playback when the current playlist's catalog is replaced.
      if (live.channel != null && catalog !== next[current?.id]) live.stop()
      current = want
      catalog = want?.let { next[it.id] } ?: newCatalog()
      // The group is reset because the old group may not exist in the new catalog.
      groupId = "@all"
    } else if (live.channel != null && playingSourceFp != null
      && next.values.none { it.sourceFp == playingSourceFp }) {
      // The playing source belongs to none of the catalogs any more.
      live.stop()
    }
    // Nothing is logged when there are no entries and no given config.
    if (entries.isNotEmpty() || given != null)
      log.add("playlists: ${updated.size} on (${updated.joinToString { it.name }})" +
        if (pausedPlaylists.isNotEmpty()) ", ${pausedPlaylists.size} paused" else "")
  }

  /** This playlist's guide offset in minutes, stored per device. */
  fun guideOffsetMin(e: PlaylistEntry): Int =
    (store.get("local", "device", "guideOffset:${e.id}")?.value as? JsonPrimitive)?.content?.toIntOrNull() ?: 0

  /** Set the guide offset, clamped to twelve hours either way.
   *  Reminders slide by the same delta. */
  fun setGuideOffset(e: PlaylistEntry, minutes: Int) {
    val before = guideOffsetMin(e)
    val m = minutes.coerceIn(-720, 720)
    // Returning early keeps reminders from being shifted when the offset has not moved.
    if (m == before) return
    store.put("local", "device", "guideOffset:${e.id}", JsonPrimitive(m))
    // The new offset is stored even when no catalog is loaded, but reminders then stay where they
    // are.
    val c = catalogs[e.id] ?: return
    c.guideOffset = m * 60L
    // Reminders move by the change, e.g. 60 to 90 minutes shifts them by 1800 seconds.
    library.shiftReminders(c.sourceFp, (m - before) * 60L)
  }

  /** Open the source for one address of a playlist config. */
  internal fun openAt(e: PlaylistEntry, c: SourceConfig, connection: String, index: Int): Source =
    when (c) {
    is SourceConfig.Stalker -> stalkerSource(c.portal, sessionFor(e, connection, index),
      // Only the first address gets the shared session; an extra
      // connection asks for its own.
      account.sharedSession(e.id, connection.takeIf { it != "main" }).takeIf { index == 0 }) { message ->
        log.add("$connection #$index: $message")
      }
    is SourceConfig.Xtream -> XtreamSource(c)
    is SourceConfig.M3u -> M3uSource(c)
  }

  private fun addressMemory(e: PlaylistEntry, connection: String) = object : AddressMemory {
    // Null when nothing is stored or the stored value is not a primitive.
    override fun get() = (store.get("local", "device", Addresses.key(e, connection))?.value as? JsonPrimitive)?.contentOrNull
    override fun set(address: String?) {
      if (address != null) store.put("local", "device", Addresses.key(e, connection), JsonPrimitive(address))
      else store.delete("local", "device", Addresses.key(e, connection))
    }
  }

  /** Open the source directly when it has a single address and an
   *  automatic stream format; otherwise go through its addresses. */
  private fun addressed(e: PlaylistEntry, c: SourceConfig, connection: String): Source =
    if (c.addresses.size < 2 && c.streamFormat == "auto") openAt(e, c, connection, 0)
    else AddressedSource(c, { i, cc -> openAt(e, cc, connection, i) }, addressMemory(e, connection), { a ->
      log.add("${e.name}: addresses: ${Addresses.label(1, a)} is answering the portal")
    })

  /** The manual address check: the chosen address is stored for this
   *  device (none for the first one) and the playlist is reloaded. */
  fun useAddress(e: PlaylistEntry, index: Int) {
    val a = e.config.addresses.getOrNull(index) ?: return
    // Choosing the first address clears the stored one, so the default is kept as no entry.
    addressMemory(e, "main").set(if (index == 0) null else a)
    // The catalog is dropped so playlistChanged rebuilds it even though the config is unchanged.
    catalogs = catalogs - e.id
    log.add("${e.name}: addresses: ${Addresses.label(index, a)} chosen in the playlist check")
    playlistChanged()
  }

  private fun sessionFor(e: PlaylistEntry, connection: String = "main", index: Int = 0) = object : SessionStore {
    // One session per connection and address.
    private val key = "$connection:${Addresses.of(e.config).getOrElse(index) { e.config.url }}"
    override fun load() = account.sessionOf(e.id, key)
    override fun save(kv: Map<String, String>) {
      account.recordSession(e.id, key, kv)
    }
  }

  /** Wrap the playlist's main source in a ConnectedSource for its
   *  extra connections. */
  private fun connected(e: PlaylistEntry, main: Source, extras: PlaylistConnections): Source =
    ConnectedSource(main, e.config, extras,
      scan = { id, c -> openAt(e, c, id, 0) },
      discovery = account.connectionLeases(e.id),
      memory = object : ConnectionMemory {
        // The chosen connection id is kept per device and per playlist.
        private val req = "connection:${e.id}"
        override fun get() = (store.get("local", "device", req)?.value as? JsonPrimitive)?.contentOrNull
        override fun set(id: String?) {
          if (id != null) store.put("local", "device", req, JsonPrimitive(id))
          else store.delete("local", "device", req)
        }
      },
      pin = {
        extras.pinFor(account.deviceId, account.saved?.profileId)
      },
      pinCleared = { reason ->
        log.add("${e.name}: the connection set in the playlist is gone ($reason) — switched to its default")
      },
      timing = ConnectionTiming().let {
        // In dev builds the first wait can be set from LORVIZO_SETTLE_MS.
        if (dev) envVar("LORVIZO_SETTLE_MS")?.toLongOrNull()?.let { ms -> it.copy(leaseWaitMs = ms) } ?: it
        else it
      })

  /** The loaded catalog of this playlist, if any. */
  fun catalogOf(entry: PlaylistEntry): Catalog? = catalogs[entry.id]
}
