package tv.lorvizo.screens.data

import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import tv.lorvizo.account.AccountApi
import tv.lorvizo.account.AccountException
import tv.lorvizo.account.LastPlayed
import tv.lorvizo.account.Plain
import tv.lorvizo.account.RemotePlaylist
import tv.lorvizo.account.SyncItem
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.getParentFile
import tv.lorvizo.screens.compat.writeText
import tv.lorvizo.screens.platform.DeviceInfo
import tv.lorvizo.settings.ProfileSettings
import tv.lorvizo.source.SourceConfig

class Account(
  private val base: String,
  /** The local store that sync merges the server's changes into. */
  private val store: Store,
  private val log: EventLog,
  private val device: DeviceInfo,
  /** This Mac's own playlist, if it has one: its source configuration and a name. */
  var localPlaylist: () -> Pair<tv.lorvizo.source.SourceConfig, String>? = { null },
  /** Forgets this Mac's own playlist once it was deleted in the account. */
  var forgetLocal: () -> Unit = {},
  /** The app's JSON, used to carry a source configuration in a remote playlist. */
  private val json: Json,
  /** Where the one-off "you're on a family" pointer is remembered. */
  private val helpSeenFile: File,
  /** Last played, handed to the account API. */
  private val lastPlayed: LastPlayed,
  private val api: AccountApi,
  private val gate: Mutex,
) {
  /** Generation of the signed-in identity; a sync captures it and checks it is still current. */
  private var identityGeneration = 0L

  /** Called after each pull has been saved. */
  var onSynced: suspend () -> Unit = {}

  /**
   * Reconcile the data in the store with the server: pull changes since the cursor,
   * then push local changes.
   */
  suspend fun sync() {
    // Serialize account work behind the gate.
    gate.withLock {
    store.purgeKidsTime()
    // With no saved account there is nothing to sync, and the syncing flag is never raised.
    val s = saved ?: return@withLock
    val signedInToken = s.token
    // The generation and token are captured once, so every later step can tell whether a sign-out
    // or account switch happened while this sync was suspended.
    val expectedGeneration = identityGeneration

    // Whether the identity this sync started with is still the signed-in one.
    fun current(): Boolean = identityGeneration == expectedGeneration && saved?.token == signedInToken

    fun checkCurrent() {
      // This throws CancellationException, so the generic catch rethrows it and a stale sync stops
      // without recording a problem for the new identity.
      if (!current()) throw CancellationException()
    }

    syncing = true
    try {
      // The token lambda always returns the captured token, so requests never pick up a different
      // identity mid-sync.
      val api = AccountApi(base, { lastPlayed.value }, device.appVersion, { signedInToken }).withKidsSupport()
      val me = api.me()
      checkCurrent()
      // The one-off family pointer: remember that it was seen.
      if (me.familyHelp != null && !familyHelpSeen) {
        familyHelpSeen = true
        helpSeenFile.parentFile?.mkdirs()
        helpSeenFile.writeText("1")
      }
      // Report the running app version.
      sendVersion(api)
      checkCurrent()
      val remote = api.profiles().sortedBy { it.name }
      checkCurrent()
      var remoteTracks = api.playlists()
      checkCurrent()

      // This Mac's own playlist: link it to the account's, forget it, or back it up.
      var localLink = s.localLink
      localPlaylist()?.let { (localSo, localName) ->
        when (val step = linkStep(localSo, localLink, remoteTracks)) {
          is LinkStep.Link -> { localLink = step.id }
          LinkStep.Forget -> {
            forgetLocal(); localLink = null
            log.add("account: removed this Mac's playlist $localName, deleted in the account")
          }
          LinkStep.BackUp -> runCatching {
            api.createPlaylist(RemotePlaylist(
              name = localName, sortOrder = remoteTracks.size,
              source = json.parseToJsonElement(SourceConfig.encode(localSo)),
            ))
          }.onSuccess { made ->
            checkCurrent()
            // Appending the created playlist lets both saves below record it, and sortOrder used
            // the count from before this one was added.
            remoteTracks = remoteTracks + made
            localLink = made.id
            log.add("account: backed up this Mac's playlist $localName")
            offerHistory(made)
          }.onFailure { e ->
            log.add("account: this Mac's playlist $localName wasn't backed up: ${e.message}")
          }
        }
      }

      // Removals the store held back; the pull below brings the account's copy back.
      checkCurrent()
      val held = store.holdWipes()
      held.forEach { (profile, wipe) ->
        val card = remote.find { it.id == profile }?.name ?: "a profile"
        log.add("sync: held back ${wipe.held.size} removals for $card (${wipe.why}); the account's copy comes back")
      }
      // A held wipe or an incomplete configuration pulls everything again, without a cursor.
      var cursor = if (held.isEmpty() && configuration.complete) s.cursor else null
      var remoteNow: Long? = null
      var pulledTotal = 0
      val pulledItems = ArrayList<SyncItem>()
      do {
        val page = api.pullSync(cursor)
        checkCurrent()
        // The server time is the largest seen across pages; it stays null if no page carried one,
        // and then kids time is not trusted.
        page.now?.let { remoteNow = max(remoteNow ?: 0L, it) }
        // Meta items are not merged but still count toward the pulled total in the log.
        pulledItems += page.items.filterNot { it.kind == "meta" }
        pulledTotal += page.items.size
        // A page without a cursor keeps the previous one, so the saved cursor never falls back to
        // null mid-pull.
        cursor = page.cursor ?: cursor
      } while (page.more)

      checkCurrent()
      remoteNow?.let(store::trustKidsTime)
      store.merge(pulledItems)
      store.purgeKidsTime()

      if (remote.isNotEmpty()) {
        val copied = tv.lorvizo.settings.ProfileSettings.copyIn(store.items.values, remote.map { it.id }, Store.now())
        if (copied.isNotEmpty()) log.add("sync: settings copied to each profile (${copied.size - 1})")
        store.putAll(copied)
      }
      // Keep the selected profile if it is still listed, otherwise fall back to the first one.
      val selected = saved?.profileId?.takeIf { id -> remote.any { it.id == id } }
        ?: remote.firstOrNull()?.id.orEmpty()
      // Saving here, before the push, keeps the pulled state and cursor even if the push fails.
      saved = saved?.copy(
        entitlement = me,
        profiles = remote,
        profileId = selected,
        cursor = cursor,
        lastSync = nowMillis(),
        playlists = remoteTracks,
        localLink = localLink,
        accessVerdict = KidsConfiguration.stamp(store.items.values),
      )
      store.flush()
      publishConfiguration()
      write()
      onSynced()

      checkCurrent()
      val pending = store.pending()
      // The callback checks identity between pages, so a switch stops the push partway.
      val pushed = api.pushSyncPaged(pending) { _ -> checkCurrent() }
      checkCurrent()
      // Log what the server did not take.
      pushed.rejected.forEach { r -> log.add("sync: ${r.key} not taken: ${r.reason}") }
      // Items too large to send are marked as sent so they leave the outbox.
      if (pushed.tooLarge.isNotEmpty()) {
        pushed.tooLarge.forEach { t -> log.add("sync: ${t.key} not taken: too large") }
        // Marking these as sent removes them from the outbox, so they are not retried on every
        // sync.
        store.sent(pushed.tooLarge)
      }
      val stillWaiting = pushed.left.size
      pushed.error?.let { e -> log.add("sync: $stillWaiting changes wait for the next sync (${e.message})") }

      // The selection is worked out again because saved may have changed while the push was
      // suspended.
      val selectedAfterPush = saved?.profileId?.takeIf { id -> remote.any { it.id == id } }
          ?: remote.firstOrNull()?.id.orEmpty()
      saved = saved?.copy(
        entitlement = me,
        profiles = remote,
        profileId = selectedAfterPush,
        cursor = cursor,
        lastSync = nowMillis(),
        playlists = remoteTracks,
        localLink = localLink,
        accessVerdict = KidsConfiguration.stamp(store.items.values),
      )
      store.flush()
      write()
      problem = null
      needsPlus = false
      if (pulledTotal > 0 || pending.isNotEmpty()) {
        log.add("sync: $pulledTotal down, ${pushed.sent.size} up")
      }
    } catch (e: AccountException) {
      // Failures are only reported while the same identity is still signed in.
      if (current()) {
        problem = e.message; needsPlus = e.plusRequired
        log.add("sync failed: ${e.status} ${e.code}")
        if (e.signedOut) {
          forget()
        }
      }
    } catch (e: Exception) {
      // Cancellation must propagate rather than being shown as a reach problem.
      if (e is CancellationException) throw e
      if (current()) {
        problem = Plain.reach(e, true); log.add("sync failed: ${e.message}")
      }
    } finally { syncing = false }
    }
  }

}
