package tv.lorvizo.screens.ui

import java.io.IOException
import java.util.concurrent.CancellationException
import tv.lorvizo.lineup.AdultContent
import tv.lorvizo.lineup.LineupInputs
import tv.lorvizo.lineup.buildLineup
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.data.Marks
import tv.lorvizo.screens.data.Parental
import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.GuideListing
import tv.lorvizo.source.GuidePick
import tv.lorvizo.source.GuideReport
import tv.lorvizo.source.GuideReports
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceConfig
import tv.lorvizo.words.w

class AppState(
    private val log: EventLog,
    private val local: Local,
    private val account: Account,
    private val library: Library,
    private val marks: Marks,
    private val parental: Parental,
    private val guideReports: GuideReports,
) {
    companion object

    /** Which guide could serve each channel of [c]; cached per source and config unless [fresh]. */
    suspend fun guideReport(c: Catalog, fresh: Boolean = false): GuideReport {
        // Both a config and a loaded catalog are required. The cache key below is built from them,
        // so any change to the config misses the cache.
        val cfg = c.config ?: throw IOException(w.app.noPlaylist)
        val ready = c.state.value as? Catalog.State.Ready ?: throw IOException(w.app.playlistStillLoading)
        val key = c.sourceFp + "|" + SourceConfig.encode(cfg)
        // With fresh set, the report is rebuilt and overwrites the cached entry.
        if (!fresh) guideReports.get(key)?.let { return it }
        val groups = ready.groups.associate { it.id to it.title }
        // Each channel carries its source group's title, empty when the group is unknown.
        val channels = ready.channels.map {
            GuideReport.Channel(it.id, it.name, groups[it.groupId].orEmpty(), it.epgId)
        }
        // This is checked after the channel list is built. It throws the same "still loading"
        // error as a catalog that isn't ready.
        val source = c.source ?: throw IOException(w.app.playlistStillLoading)
        val t0 = nowMillis()
        // The report is given the current time in whole seconds, not milliseconds.
        val report = GuideReport.build(source, cfg, channels, nowMillis() / 1000, log = { log.add(it) })
        guideReports.put(key, report)
        // The timing covers only the build. Each feed is named by its source, or by its url when
        // the source is empty.
        log.add("guides read in ${nowMillis() - t0} ms: ${report.feeds.joinToString { it.source.ifEmpty { it.url } }}")
        return report
    }

    /**
     * What a viewer can pick for [channel]: the guide report to draw from, its short list
     * of listings for the channel, and the guide pick stored for it.
     */
    suspend fun guideChoices(channel: SourceChannel): GuideChoices = guideChoices(liveRowOf(channel))

    suspend fun guideChoices(row: LiveRow): GuideChoices {
        val channel = row.channel
        // A failure is returned as choices with no report and the error message, instead of being
        // thrown.
        val report = runCatching { guideReport(row.catalog) }.getOrElse {
            return GuideChoices(null, emptyList(), null, it.message ?: w.app.guidesCouldntBeRead)
        }
        return GuideChoices(
            report,
            report.shortList(channel.id, channel.name),
            row.catalog.config?.guidePicks?.get(channel.id),
            null,
        )
    }

    /**
     * Pins [listing] — or, for null, clears the pin back to the automatic match — for
     * [channel] on its playlist. Null on success, else what failed.
     */
    suspend fun chooseGuide(channel: SourceChannel, report: GuideReport, listing: GuideListing?): String? =
        chooseGuide(liveRowOf(channel), report, listing)

    suspend fun chooseGuide(row: LiveRow, report: GuideReport, listing: GuideListing?): String? {
        val channel = row.channel
        val pick = listing?.let { GuidePick(report.guideOf(it), it.id, it.name.orEmpty()) }
        // The row's own playlist is preferred, then the current one. If neither exists, the
        // no-playlist message is returned.
        val entry = row.entry ?: current ?: return w.app.noPlaylist
        try {
            if (account.signedIn) {
                account.setGuidePick(entry.id, channel.id, pick)
                account.sync()
            } else {
                // Signed out, the pick goes into the local playlist and keeps its stored name.
                local.playlist()?.let { local.savePlaylist(it.withGuidePick(channel.id, pick), local.playlistName()) }
            }
            log.add("guide: ${channel.name} ${pick?.let { p -> "uses ${p.name.ifEmpty { p.id }}" } ?: "back on the automatic match"}")
            // This runs only after the save succeeded. A thrown error skips the log and this step.
            playlistChanged()
            return null
        } catch (e: Exception) {
            // Cancellation is rethrown so it is never reported as a failed save.
            if (e is CancellationException) throw e
            return e.message ?: w.app.couldntSaveIt
        }
    }

    /** The visible channels of [entry]'s full lineup: the current playlist's own, or built
     *  from its loaded catalog; empty while it isn't loaded. */
    fun channelsOf(entry: PlaylistEntry): List<SourceChannel> {
        val c = catalogs[entry.id] ?: return emptyList()
        // The current playlist reuses its own lineup instead of building a second one.
        if (c === catalog) return allChannels()
        val ready = c.state.value as? Catalog.State.Ready ?: return emptyList()
        // @all — the playlist's full lineup.
        val inputs = LineupInputs(
            fp = c.sourceFp, catalog = ready.groups, channels = ready.channels,
            hidden = marks.channels(c.sourceFp), hiddenGroups = marks.groups(c.sourceFp),
            adult = AdultContent.of(ready.groups, ready.channels, library.notAdult(c.sourceFp)),
        )
        // The profile's unlock, pin, kids and limits settings apply here as on the current
        // playlist.
        return buildLineup(inputs, "@all", unlocked, parental.state.hasPin, kids, limits).visible
    }

    /** Switches to [entry] and plays [channel] there; with [fill] it opens as live view. */
    fun playIn(entry: PlaylistEntry, channel: SourceChannel, fill: Boolean = false) {
        // Only where ordinary playback is allowed.
        if (!ordinaryAllowed) return
        // The playlist is switched first, so the channel plays within that playlist.
        choosePlaylist(entry)
        if (fill) watchLive(channel) else play(channel)
    }

    /** The channels of [group]'s live rows. */
    fun channelsIn(group: String): List<SourceChannel> = liveRows(group).map { it.channel }

    /** Every visible channel in the current playlist's lineup. */
    fun allChannels(): List<SourceChannel> = lineup("@all").visible

    /** The scope of a per-playlist mark of [kind] for the current profile. */
    fun groupScope(kind: String) =
        GroupScope(account.profileId, "${current?.id}/${catalog.sourceFp}", kind)
}
