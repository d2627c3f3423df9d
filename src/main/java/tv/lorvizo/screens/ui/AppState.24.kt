package tv.lorvizo.screens.ui

import tv.lorvizo.controls.Watching
import tv.lorvizo.lineup.AdultContent
import tv.lorvizo.lineup.Lineup
import tv.lorvizo.lineup.LineupInputs
import tv.lorvizo.lineup.buildLineup
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Marks
import tv.lorvizo.screens.data.Parental
import tv.lorvizo.screens.data.Store
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VodSession
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.words.w

class AppState {

    private val live = LiveSession()
    private val vod = VodSession()
    private val store = Store()
    private val account = Account(store)
    /**
     * The lambdas are read on each call, so this Library follows the current profile and the
     * current catalog's source.
     */
    private val library = Library(store, { account.profileId }, { catalog.sourceFp.orEmpty() })
    private val marks = Marks(store, { account.profileId })
    private val parental = Parental(store, { account.profileId })
    /**
     * Holds one key and lineup only; a call for a different owner or changed inputs replaces it.
     */
    private var optionsLineupMemo: Pair<List<Any?>, Lineup>? = null
    private var watchingSourceFp: String? = null

    internal fun watchingChannel(): WatchingChannel? {
        val title = watching
        // The channel belongs to the retained catalog with the watched
        // source's fingerprint, which need not be the visible one.
        val fp = (if (title != null) watchingSourceFp else playingSourceFp) ?: return null
        // Several catalogs with the same fingerprint resolve to the first one found.
        val catalog = catalogs.values.firstOrNull { it.sourceFp == fp } ?: return null
        // A watched title's channel takes precedence over the live channel.
        val id = title?.channelId ?: live.channel?.id ?: return null
        // Null until the catalog has finished loading.
        val ready = catalog.state.value as? Catalog.State.Ready ?: return null
        val channel = ready.channels.firstOrNull { it.id == id } ?: return null
        // VOD follows the playback position; live uses how far behind it is,
        // or now.
        val at = title?.let {
            (it.startsAt ?: return null) + (vod.position.value / 1000).toLong()
        } ?: (live.behind.value ?: (nowMillis() / 1000))
        // For VOD, a title starting at 1000 with a position of 90500 ms gives 1090.
        return WatchingChannel(fp, catalog, channel, at)
    }

    /** The programme a step in [direction] would go to: the next one ahead, or
     *  going back, the current one once more than a minute in, else the one
     *  before it. Null unless it is replayable and has already started. */
    internal fun programmeTarget(direction: Int): SourceProgramme? {
        val context = watchingChannel() ?: return null
        val current = context.catalog.nowNext(context.channel.id, context.at).first
            ?: return null
        val guide = context.catalog.guide.value[context.channel.id].orEmpty()
        // Any direction that is not positive steps back.
        val target = if (direction > 0) guide
            .filter { it.start >= current.stop }.minByOrNull { it.start }
        else if (context.at - current.start > 60) current
        else guide.filter { it.stop <= current.start }.maxByOrNull { it.start }
        target ?: return null
        return target.takeIf {
            // Dividing by 1000 puts now in the guide's seconds, so programmes that have not yet
            // started are refused.
            replayable(context.channel, it) && it.start <= nowMillis() / 1000
        }
    }

    /** Moves across the guide: VOD replays the target, live seeks to its start. */
    fun stepProgramme(direction: Int) {
        val context = watchingChannel() ?: return
        val target = programmeTarget(direction) ?: return
        // The watched source may not be the visible one, so the matching playlist is selected
        // before replaying.
        if (watching != null) preserveWatchingPicture {
            // Playlists are matched by catalog equality, not by fingerprint.
            val entry = playlists.firstOrNull { catalogs[it.id] == context.catalog }
                ?: return@preserveWatchingPicture
            choosePlaylist(entry)
            // Replay only if the switch landed on the context's source.
            if (catalog.sourceFp == context.fp) watchFrom(context.channel, target)
        } else
            live.seekTo(target.start)
    }

    /** The owner a watching dialog opens with. */
    fun optionsOwner(): OptionsOwner = OptionsOwner(
        account.profileId,
        watching,
        live.channel?.id,
        if (watching != null) watchingSourceFp else playingSourceFp,
        watchingSession,
    )

    /** The catalog of the owner's source, which need not be the one on screen. */
    internal fun optionsCatalog(owner: OptionsOwner): Catalog? =
        catalogs.values.firstOrNull { it.sourceFp == owner.fp }

    /** The name of the playlist whose catalog the owner uses. */
    internal fun optionsPlaylistName(owner: OptionsOwner): String? =
        playlists.firstOrNull { catalogs[it.id] == optionsCatalog(owner) }?.name

    /** True while an action still belongs to this owner: ordinary playback is
     *  allowed, the owner is unchanged, no watching dialog is open and its
     *  catalog is still there. */
    internal fun optionsPlaybackOwned(owner: OptionsOwner): Boolean =
        ordinaryAllowed &&
        owner == optionsOwner() &&
        !watchingDialogOpen() &&
        optionsCatalog(owner) != null

    /** Owned, with the options layer showing. */
    internal fun optionsOwnerValid(owner: OptionsOwner): Boolean =
        optionsPlaybackOwned(owner) && watchingLayer == Watching.Showing.Options

    /** A Library bound to the owner's profile and source. */
    internal fun optionsLibrary(owner: OptionsOwner): Library =
        Library(store, { owner.profile }, { owner.fp.orEmpty() })

    /** The owner's own lineup, memoised on its inputs. */
    internal fun optionsLineup(owner: OptionsOwner): Lineup {
        // An empty lineup is returned without being memoised while the catalog is missing or not
        // ready.
        val catalog = optionsCatalog(owner) ?: return Lineup()
        val ready = catalog.state.value
        if (ready !is Catalog.State.Ready) return Lineup()
        val fp = catalog.sourceFp
        // Any change to these inputs, including store items or parental state, forces a rebuild.
        val key = listOf(
            ready, store.items, owner.profile, fp,
            unlocked, parental.state.hasPin, kids, limits, copiesChanged,
        )
        // A hit returns the same Lineup instance as the previous build.
        optionsLineupMemo?.takeIf { it.first == key }?.second?.let { return it }
        val theirs = optionsLibrary(owner)
        val lists = theirs.lists()
        val lineup = buildLineup(LineupInputs(
            sourceFp = fp,
            groups = ready.groups,
            channels = ready.channels,
            hidden = marks.channels(fp),
            collapseGroups = marks.groups(fp),
            playlists = lists.map { it.key to it.name },
            favourites = lists.associate { it.key to theirs.favourites(it.key) },
            recent = theirs.recent(),
            adult = AdultContent.of(ready.groups, ready.channels, library.notAdult(fp)),
            copyLinks = copyLinks(fp),
            copyPicks = copyPicks(fp),
        ), allKey = "@all", unlocked = unlocked, pinned = parental.state.hasPin, kids = kids, limits = limits)
        optionsLineupMemo = key to lineup
        return lineup
    }

    /** The channel's copies in the owner's lineup, each with its label. */
    fun optionsCopies(owner: OptionsOwner, channel: SourceChannel): List<Pair<SourceChannel, String>> {
        val lineup = optionsLineup(owner)
        val copies = lineup.copies.of(channel.id) ?: return emptyList()
        return copies.ids.mapNotNull { id -> lineup.byId[id]?.let { it to copies.label(id) } }
    }

    /** Toggles the channel in the owner's default favourites list and announces
     *  it; ignored unless the owner is valid and the channel is in its lineup. */
    internal fun toggleOptionsFavourite(owner: OptionsOwner, channel: SourceChannel) {
        // The checks run before the owner's Library is created, so a stale owner changes nothing.
        if (!optionsOwnerValid(owner) || channel.id !in optionsLineup(owner).byId) return
        val theirs = optionsLibrary(owner)
        // The channel is added when it is absent from the list and removed when it is present.
        val on = channel.id !in theirs.favourites("default")
        theirs.setFavourite("default", channel.id, channel.name, on)
        say(if (on) w.app.addedTo(w.home.favourites) else w.app.removedFrom(w.home.favourites))
    }

    /** Toggles the owner's watched title in its my-list. */
    internal fun toggleOptionsMyList(owner: OptionsOwner) {
        if (!optionsOwnerValid(owner)) return
        val item = owner.title?.item ?: return
        val theirs = optionsLibrary(owner)
        // Flips the title's membership using the owner's profile and source, not those on screen.
        theirs.setMyList(item, !theirs.inMyList(item))
    }

}
