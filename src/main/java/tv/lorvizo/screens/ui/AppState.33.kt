package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tv.lorvizo.lineup.ChannelNumbers
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.player.SleepTimer
import tv.lorvizo.screens.compat.deviceCountry
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.source.SourceChannel

class AppState(
    private val scope: CoroutineScope,
    private val local: Local,
    private val vod: VodSession,
    private val prefs: Prefs,
    private val account: Account,
    val library: Library,
) {
    // Guide numbering cached per catalog, together with the channel and
    // group lists it was computed from.
    private var numbering: Map<Catalog, Triple<Any, Any, Map<String, Int>>> =
        emptyMap()
    /** The channel's number: assigned by ChannelNumbers when the user numbers
     *  their channels, otherwise the source's own number. */
    fun numberOf(c: SourceChannel, sourceCatalog: Catalog = catalog): Int {
        if (!prefs.numberMyChannels) return c.number
        val ready = sourceCatalog.state.value as? Catalog.State.Ready ?: return c.number
        // Reused only when the catalog still holds the very same channel and group list instances;
        // a reload that builds new lists forces renumbering.
        val cached = numbering[sourceCatalog]
            ?.takeIf { it.first === ready.channels && it.second === ready.groups }
            ?.third
        val numbers = cached ?: run {
            val list = ChannelNumbers.assign(
                ready.channels.map { ch ->
                    ChannelNumbers.Input(
                        ch.id,
                        ch.name,
                        ready.groups.firstOrNull { it.id == ch.groupId }?.title.orEmpty(),
                    )
                },
                ready.groups.map { it.title },
                localeCountry = deviceCountry(),
            )
            // Only the active lists stay cached.
            numbering = numbering.filterKeys { it === catalog || it in catalogs.values } +
                (sourceCatalog to Triple(ready.channels, ready.groups, list))
            list
        }
        // Channels left out of the assignment keep the source number.
        return numbers[c.id] ?: c.number
    }

    var sleepChoice: SleepTimer.Choice by mutableStateOf(SleepTimer.Choice.Off)
    private var sleepJob: Job? = null

    /** Where end-of-this would stop watching now, or null when there is
     *  nothing playing. */
    fun sleepEndOfThis(): Long? {
        val now = nowMillis()
        // An entry without a channel is an on-demand title, timed from the player's position and
        // length.
        if (watching?.channelId == null && watching != null) {
            return SleepTimer.endOfTitle(now, vod.position.value, vod.length.value)
        }
        val ctx = watchingChannel() ?: return null
        val programme = ctx.catalog.nowNext(ctx.channel.id, ctx.at).first ?: return null
        return SleepTimer.endOfProgramme(now, ctx.at, programme.stop)
    }

    /** Cycles to the next sleep timer choice. */
    fun stepSleepTimer() {
        val eot = sleepEndOfThis()
        val next = SleepTimer.next(sleepChoice, endOfThisAvailable = eot != null)
        setSleepTimer(next, eot)
    }

    fun setSleepTimer(choice: SleepTimer.Choice, endOfThisMs: Long?) {
        // Cancel first so only one timer can ever stop playback.
        sleepJob?.cancel()
        val stopAt = SleepTimer.stopAt(choice, nowMillis(), endOfThisMs)
        // No stop time means Off, and sleepAt 0 marks no timer.
        sleepChoice = if (stopAt == null) SleepTimer.Choice.Off else choice
        sleepAt = stopAt ?: 0L
        stopAt ?: return
        sleepJob = scope.launch {
            while (isActive) {
                val remaining = stopAt - nowMillis()
                when {
                    remaining <= 0 -> break
                    // Polls each minute while over five minutes remain, rechecking the clock; e.g.
                    // 12 minutes left gives minute waits until at most 5 remain, then one final
                    // wait.
                    remaining > 5 * 60_000 -> delay(60_000)
                    else -> { delay(remaining.coerceAtLeast(1000)); break }
                }
            }
            vod.dismiss()
            sleepAt = 0L
            sleepChoice = SleepTimer.Choice.Off
            toast("Sleep timer: goodnight")
        }
    }

    /** Background tick every 30 seconds: raises due reminders, syncs the
     *  account every second tick, runs playlist and guide updates and
     *  records the last active time. */
    private suspend fun everyMinute() {
        var tick = 0
        while (scope.isActive) {
            val now = nowMillis()
            library.reminders().firstOrNull {
                // Window runs from the lead time before start until one minute after; with a lead
                // of 5, that is 5 minutes before until 1 minute after start.
                now >= it.startMs - prefs.reminderLeadMin * 60_000L &&
                    now < it.startMs + 60_000
            }?.let {
                // Compared by start time only, so the same reminder is not raised again on every
                // tick.
                if (ordinaryAllowed && reminderDue?.startMs != it.startMs) {
                    reminderDue = it
                }
            }
            if (account.signedIn) {
                // Counts only signed-in ticks; at one tick per 30 seconds, syncing happens every
                // 60 seconds.
                tick++
                if (tick % 2 == 0) {
                    account.sync()
                    playlistChanged()
                    answerPortalCheck()
                }
            }
            backgroundUpdates(now)
            // Heartbeat: when the app was last active.
            prefs.lastActive = now.toString()
            delay(30_000)
        }
    }

    private fun backgroundUpdates(now: Long) {
        playlists.forEach { p ->
            val cat = catalogs[p.id] ?: return@forEach
            // A catalog never loaded (loadedAt 0) is not updated here; updateHours 6 means
            // 21,600,000 ms.
            val due = cat.loadedAt > 0 &&
                now - cat.loadedAt > p.updateHours * 3_600_000L
            // A due playlist update takes precedence over the guide update, and failed items are
            // retried only when neither is due.
            if (due) cat.update("every ${hoursLabel(p.updateHours)}")
            else if (cat.guideAt > 0 &&
                now - cat.guideAt > prefs.guideUpdateHours * 3_600_000L) {
                cat.updateGuide("every ${prefs.guideUpdateHours} hours")
            } else cat.retryFailed()
        }
    }

    /** Re-reads the guide of every catalog, with why as the reason. */
    fun updateGuides(why: String) = catalogs.values.forEach { it.updateGuide(why) }

    // --- Phase 1 handover to backend favourites ----------------------------

    /**
     * Moves the Phase 1 local favourites (ids only) onto the library's
     * favourites, once the catalog is ready, taking each channel's name from
     * it. Ids whose channels are gone get an empty name.
     */
    private fun migratePhaseOne() {
        val old = local.favourites()
        if (old.isEmpty()) return
        scope.launch {
            // Suspends until the catalog first reaches Ready.
            val ready = catalog.state.first { it is Catalog.State.Ready }
                as? Catalog.State.Ready ?: return@launch
            val byId = ready.channels.associateBy { it.id }
            old.forEach { id ->
                library.setFavourite("default", id, byId[id]?.name.orEmpty(), true)
            }
            // Clear the local list so the migration runs only once.
            local.saveFavourites(emptyList())
        }
    }

}
