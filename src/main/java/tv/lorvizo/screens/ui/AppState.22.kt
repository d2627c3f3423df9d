package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import tv.lorvizo.account.ParentalRules
import tv.lorvizo.controls.Watching
import tv.lorvizo.lineup.LineupEntry
import tv.lorvizo.lineup.moved
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Marks
import tv.lorvizo.screens.data.Parental
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

class AppState internal constructor(
  private val account: Account,
  private val library: Library,
  private val marks: Marks,
  private val parental: Parental,
  askPinState: MutableState<PinAsk?>,
  newPinState: MutableState<NewPin?>,
  /** How the picture is zoomed. */
  val zoom: PictureZoom
) {
  /** The PIN request being shown, or null when there is none. */
  var askPin: PinAsk? by askPinState
  var newPin: NewPin? by newPinState
  /** A request to set a new PIN: the dialog's title and what saving it does. */
  class NewPin(val title: String, val save: suspend (String) -> String?)

  fun moveVodGroup(kind: VodKind, shown: List<VodGroups.Group>, index: Int, by: Int) {
    for ((id, position) in VodGroups.moved(shown, index, by, vodMarks(kind))) {
      markVodGroup(kind, id) { it.copy(position = position) }
    }
  }

  fun vodOpen(kind: VodKind): Set<String> {
    val vod = vodMarks(kind)
    // No PIN set = parental controls are off; everything shows.
    if (!parental.state.hasPin) return vod.keys
    // With a PIN set, only the VOD groups unlocked this session are open. The "vod:" prefix keeps
    // them apart from live group ids, which share the same set.
    return unlocked.filter { it.startsWith("vod:") }.map { it.removePrefix("vod:") }.toSet()
  }

  /** PIN-check → unlock a locked VOD group for this session. Null message = opened. */
  suspend fun unlockVodGroup(categoryId: String, pin: String): String? {
    val source = groupScope("vod"); val cat = catalog; val cfg = config
    // A kid profile gets the wrong-PIN message without the PIN ever being checked.
    if (kids) return ParentalRules.WRONG
    parental.verify(pin)?.let { return it }
    // The catalog is compared by identity, so a reloaded catalog counts as changed even when its
    // contents are equal. Any change during the await means the PIN was checked against a state
    // that no longer exists.
    if (groupScope("vod") != source || catalog !== cat || config != cfg) return w.common.tryAgain
    unlocked = unlocked + ("vod:" + categoryId); return null
  }

  /** Check the PIN and unlock this group for the session. Null = opened; any
   *  other result is the message the dialog shows (wrong PIN, or "try again" when
   *  the source or configuration changed during the check). */
  suspend fun unlock(entry: LineupEntry, pin: String): String? {
    // Capture state before the await, then re-check it afterwards.
    val source = groupScope("live"); val cat = catalog; val cfg = config
    if (kids) return ParentalRules.WRONG // never a door for a kid to work
    parental.verify(pin)?.let { return it }
    if (groupScope("live") != source || catalog !== cat || config != cfg) return w.common.tryAgain
    // The group may have left the lineup while the PIN was being checked; unlocking it then would
    // open an id that is no longer shown.
    if (groupEntries().none { it.id == entry.id }) return w.common.tryAgain
    unlocked = unlocked + entry.id; groupId = entry.id; highlight(liveRows(entry.id).firstOrNull())
    return null
  }

  /** Only an account profile can be hidden from another one — a single profile can't hide
   *  itself, and a signed-out box has no second profile to hide from. */
  val canHideForProfile: Boolean get() = account.signedIn && (account.saved?.profiles?.size ?: 0) > 1

  fun renameGroup(id: String, name: String) { marks.group(catalog.sourceFp, id) { it.copy(name = name) } }
  fun renameChannel(channel: SourceChannel, name: String) { marks.channel(catalog.sourceFp, channel.id) { it.copy(name = name) } }
  fun renameChannel(row: LiveRow, name: String) { marks.channel(row.fp, row.channel.id) { it.copy(name = name) } }
  fun setGroupHidden(id: String, hidden: Boolean) { marks.group(catalog.sourceFp, id) { it.copy(hidden = hidden) }; if (hidden && groupId == id) groupId = "@all" }
  fun setChannelHidden(channel: SourceChannel, hidden: Boolean) { marks.channel(catalog.sourceFp, channel.id) { it.copy(hidden = hidden) } }
  fun setChannelHidden(row: LiveRow, hidden: Boolean) { marks.channel(row.fp, row.channel.id) { it.copy(hidden = hidden) } }
  /**
   * Locking also drops any session unlock so the PIN is asked again. Unlocking leaves the session
   * set as it is.
   */
  fun setGroupLocked(id: String, locked: Boolean) { marks.group(catalog.sourceFp, id) { it.copy(locked = locked) }; if (locked) unlocked = unlocked - id }
  /** Move one group by `delta` in the user's group order, which is kept in marks. */
  fun moveGroup(id: String, delta: Int) {
    val order = groupEntries().filter { it.kind == LineupEntry.Kind.Group }.map { it.id }
    // A null from moved leaves the saved order untouched.
    marks.orderGroups(catalog.sourceFp, moved(order, id, delta) ?: return)
  }
  /** Moves the channel's row in the lineup being shown. */
  fun moveChannel(channel: SourceChannel, delta: Int) {
    moveChannel(liveRowOf(channel), delta)
  }

  /** Move one channel in the lineup being shown. A list is reordered by row key and
   *  saved across sources; a group folder is reordered by channel id in marks. */
  fun moveChannel(row: LiveRow, delta: Int) {
    if (groupId.startsWith("@list:")) {
      // Order by each row's unique key, not by channel id: the same channel can appear
      // more than once in one list.
      val rows = liveRows(groupId)
      val order = moved(rows.map { it.key }, row.key, delta) ?: return
      // Each kept row carries its source fp and all ids of its copies.
      val byKey = rows.associateBy { it.key }
      library.orderFavouritesAcross(groupId.removePrefix("@list:"),
        order.mapNotNull { k -> byKey[k]?.let { it.fp to (it.lineup.copies.of(it.channel.id)?.ids ?: listOf(it.channel.id)) } })
      return
    }
    val entry = lineup().entry ?: return
    // Favourites are movable but are handled by the "@list:" branch above; any other lineup is
    // left as it is.
    if (entry.kind != LineupEntry.Kind.Group) return // only group folders are reordered here
    val order = channelsIn(groupId).map { it.id }
    marks.orderChannels(catalog.sourceFp, moved(order, row.channel.id, delta) ?: return)
  }

  /** Whether channels of the current lineup can be moved: group folders and favourites. */
  val canMoveChannels: Boolean get() {
    val kind = lineup().entry?.kind
    return kind == LineupEntry.Kind.Group || kind == LineupEntry.Kind.Favorites
  }

  /** Whether the channel list layer is showing. */
  var channelList: Boolean
    get() = watchingLayer == Watching.Showing.List
    set(value) = showWatchingLayer(if (value) Watching.Showing.List else Watching.Showing.Bare)
}
