/*
 * Keeps one profile's viewing data as keyed JSON records in a Store: favourite lists and their
 * channels, recent channels, listed titles, playback places, series follows, sports follows,
 * reminders, home layout, limits and hidden groups. Each record is addressed by owner, kind and a
 * slash-separated key that mostly starts with an offering fingerprint, and most reads filter
 * store.of by key prefix and decode the JSON. Writes go through store.put, where a null value
 * removes the record. Places and follows of shared shows can live under the empty owner instead of
 * the profile, so placeOwner, ownerOf and followOwner pick the record first. The Trail decides
 * what gets written for adult channels and titles, while savePlace, moveUpTo and clearAdultTrail
 * move follows on when places are not kept.
 */
package tv.lorvizo.screens.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import tv.lorvizo.account.SyncItem
import tv.lorvizo.account.SyncTiming
import tv.lorvizo.account.withoutSecrets
import tv.lorvizo.follow.Follow
import tv.lorvizo.follow.NewEpisodes
import tv.lorvizo.follow.UpNext
import tv.lorvizo.follow.sameShow
import tv.lorvizo.home.HomeLayout
import tv.lorvizo.lineup.AdultTrail
import tv.lorvizo.lineup.ProfileLimits
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.player.Recordings
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.VodSeason
import tv.lorvizo.sports.SportsFollow
import tv.lorvizo.sports.SportsPrefs
import tv.lorvizo.together.Peek
import tv.lorvizo.together.SharedShow
import tv.lorvizo.together.Together
import tv.lorvizo.words.w

/**
 * A profile's favourite lists, recent channels, places, follows, reminders,
 * home layout and limits, all kept in [store] under the profile from [profile].
 */
class Library(
    private val store: Store,
    private val profile: () -> String,
    private val fp: () -> String,
    /** Offerings merged in now; places are only returned for these. */
    private val fps: () -> Set<String> = { setOf(fp()) },
    /** Members handed to [Together.shows]; null by default. */
    private val members: () -> Set<String>? = { null },
    private val trail: Trail = Trail(),
) {
    // Calls profile() again on every access, so a profile switch shows up in the next call without
    // rebuilding this class.
    private val currentProfile get() = profile()

    /**
     * Whether the adult trail is on, and which channels and titles count as
     * adult. By default it is off and nothing counts.
     */
    class Trail(
        val on: () -> Boolean = { false },
        val channel: (fp: String, channelId: String) -> Boolean = { _, _ -> false },
        val title: (fp: String, item: VodItem) -> Boolean = { _, _ -> false },
    ) {
        // Asks the channel predicate about this offering and channel, and lets AdultTrail.keeps
        // weigh that against whether the trail is on.
        fun keepsChannel(fp: String, channelId: String) =
            AdultTrail.keeps(on(), channel(fp, channelId))

        // Asks the title predicate in the same way as keepsChannel, so AdultTrail.keeps makes the
        // decision for titles too.
        fun keepsTitle(fp: String, item: VodItem) = AdultTrail.keeps(on(), title(fp, item))
    }

    /**
     * The built-in list exists even before it has been saved, and always
     * comes first.
     */
    fun lists(): List<FavList> {
        // A stored list with no name falls back to the localized favourites label, and one with no
        // position falls back to 0.
        val stored = store.of(currentProfile, "favlist").map { item ->
            FavList(
                item.key,
                item.obj?.str("name") ?: w.home.favourites,
                item.obj?.int("position") ?: 0,
            )
        }
        // The built-in entry is made up only when no stored record has the DEFAULT_LIST key, so a
        // saved default list takes its place instead of appearing twice.
        val builtIn = if (stored.none { it.key == DEFAULT_LIST }) listOf(FavList(DEFAULT_LIST, w.home.favourites, 0))
            else emptyList()
        // Lists are sorted by name first, and the stable sortedWith then puts the default first
        // and orders by position. Lists that share a position stay alphabetical, so positions 1
        // and 1 named "B" and "A" come out as A, B.
        return builtIn + stored.sortedBy { it.name }
            .sortedWith(compareBy({ it.key != DEFAULT_LIST }, { it.position }))
    }

    // Keys have the form list/fp/channelId. The trailing slash in the prefix stops list "a" from
    // matching keys of list "ab". Entries are sorted oldest addedAt first, and
    // orderFavouritesAcross rewrites addedAt to set this order.
    fun favourites(list: String, fp: String = this.fp()): List<String> {
        val prefix = "$list/$fp/"
        return store.of(currentProfile, "favourite")
            .filter { it.key.startsWith(prefix) }
            .sortedBy { it.obj?.long("addedAt") ?: 0L }
            .map { it.key.removePrefix(prefix) }
    }

    // The list segment is ignored, so a channel in two lists appears once. The rest of the key
    // after the offering is joined back together, so channel ids that contain '/' survive.
    fun inAnyList(fp: String = this.fp()): Set<String> =
        store.of(currentProfile, "favourite")
            .filter { it.key.split('/').getOrNull(1) == fp }
            .map { it.key.split('/').drop(2).joinToString("/") }
            .toSet()

    /** Adding to a list that was never saved saves the list first. */
    fun setFavourite(list: String, channelId: String, channelName: String, on: Boolean, fp: String = this.fp()) {
        // lists() reports the built-in default even before it is saved, so its record is written
        // before its first member. A key that is neither saved nor the default gives null here, so
        // no list is saved, but the favourite below is still written.
        if (on && store.get(currentProfile, "favlist", list) == null) {
            lists().firstOrNull { it.key == list }?.let(::saveList)
        }
        // A null value removes the membership. Turning it on stores the time added and the channel
        // name.
        store.put(
            currentProfile, "favourite", "$list/$fp/$channelId",
            if (on) buildJsonObject { put("addedAt", Store.now()); put("channelName", channelName) } else null,
        )
    }

    fun newList(name: String): FavList {
        // Runs of anything other than letters and digits become "-". For example, "  My Sports! "
        // gives "n-my-sports-". Two names that differ only in punctuation give the same key, and
        // the later save overwrites the first list's name and position.
        val key = "n-" + name.trim().lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "-")
        // The new position is one past the highest position among current lists, the built-in
        // included, so a new list sorts after the others.
        val list = FavList(key, name.trim(), (lists().maxOfOrNull { it.position } ?: 0) + 1)
        saveList(list)
        return list
    }

    // Keeps the key and position and replaces only the trimmed name.
    fun renameList(list: FavList, name: String) = saveList(list.copy(name = name.trim()))

    // The prefix is the list key and a slash, so memberships in every offering are removed.
    fun deleteList(list: FavList) {
        // The list's memberships go with it.
        store.of(currentProfile, "favourite")
            .filter { it.key.startsWith("${list.key}/") }
            .forEach { store.put(currentProfile, "favourite", it.key, null) }
        // Deleting DEFAULT_LIST removes only its saved record. lists() then shows the built-in
        // entry again, with the default name and position 0.
        store.put(currentProfile, "favlist", list.key, null)
    }

    private fun saveList(l: FavList) = store.put(
        currentProfile, "favlist", l.key,
        buildJsonObject { put("name", l.name); put("position", l.position) },
    )

    // Returns channel ids of the current offering only, newest "at" first.
    fun recent(): List<String> =
        store.of(currentProfile, "recent")
            .filter { it.key.startsWith("${fp()}/") }
            .sortedByDescending { it.obj?.long("at") ?: 0L }
            .map { it.key.removePrefix("${fp()}/") }

    // The key is per offering and channel, so watching the same channel again overwrites the
    // record and moves it to the front of recent().
    fun watched(channelId: String, channelName: String, fp: String = this.fp()) {
        // A channel the trail does not keep is never written down.
        if (!trail.keepsChannel(fp, channelId)) return
        store.put(
            currentProfile, "recent", "$fp/$channelId",
            buildJsonObject { put("at", Store.now()); put("channelName", channelName) },
        )
    }

    fun forgetRecent(channelId: String) = store.put(currentProfile, "recent", "${fp()}/$channelId", null)

    // Clears only the current offering's entries, because recent() filters by fp().
    fun clearRecent() = recent().forEach(::forgetRecent)

    fun myList(): List<VodItem> {
        // Only the current offering's entries are read, newest added first. An entry without a
        // stored item string is dropped.
        val listed = store.of(currentProfile, "mylist")
            .filter { it.key.startsWith("${fp()}/") }
            .sortedByDescending { it.obj?.long("addedAt") ?: 0L }
            .mapNotNull { it.obj?.str("item")?.let(VodItem::decode) }
        // Shared titles of this offering come first, unless already listed.
        val shared = together()
            .filter { it.show.fp == fp() }
            .mapNotNull { it.item }
            .filter { s -> listed.none { it.id == s.id && it.kind == s.kind } }
        // The show keys of the shows this profile is in.
        val keys = sharedKeys()
        // Passes the list, shared titles first, to Together.once along with a test of whether a
        // title's show key is one of this profile's shows. The result is whatever Together.once
        // keeps.
        return Together.once(shared + listed, { it }) { showKeyOf(it, fp()) in keys }
    }

    // Uses the same key as setMyList, so it answers for the current offering only.
    fun inMyList(item: VodItem) = store.get(currentProfile, "mylist", myListKey(item)) != null

    /** Keyed by offering as well as by kind and id. */
    private fun myListKey(item: VodItem) = "${fp()}/${if (item.kind == VodKind.Series) "series" else "movie"}/${item.id}"

    fun setMyList(item: VodItem, on: Boolean) {
        // Stores a slimmed copy of the title so that myList and listedShows can decode it later
        // without the source.
        store.put(
            currentProfile, "mylist", myListKey(item),
            if (on) buildJsonObject {
                put("title", item.title)
                put("addedAt", Store.now())
                put("item", slim(item))
            } else null,
        )
        // Only series affect follows. Movies stop here.
        if (item.kind != VodKind.Series) return
        // Taking a series off the list stops following it, along with every listed copy of the
        // same show in any offering.
        if (!on) stopFollowing(fp(), item)
        else {
            val f = follow(fp(), item.id)
            // Re-listing a stopped series restarts the follow, stamped as chosen by the viewer. A
            // series with no follow record gets none here.
            if (f?.stopped == true) chooseFollow(fp(), item) { it.copy(stopped = false) }
        }
    }

    /** Places in the offerings merged in now, newest first. */
    fun places(): List<Place> {
        // The first key segment is the offering, and only offerings in fps() are returned.
        val here = fps()
        // Together.seen receives the profile, the "progress" kind, every store item and the shared
        // shows. Records that place() cannot read, such as those with no item or no type segment,
        // are then dropped.
        return Together.seen(
            currentProfile,
            "progress",
            store.items.values,
            sharedShows(),
        )
            .filter { here.contains(it.key.substringBefore('/')) }
            .mapNotNull(::place)
            .sortedByDescending { it.updatedAt }
    }

    /** Where this viewer is in a title, looked up wherever its place is kept. */
    fun placeOf(item: VodItem, episode: VodEpisode? = null, peeking: Boolean = false, fp: String = this.fp()): Place? {
        // Chooses the owner the same way savePlace does, so a read finds what the matching write
        // stored.
        val (owner, kind) = placeOwner(item, peeking, fp)
        return store.get(owner, kind, placeKey(item, episode, fp))?.let { place(it.copy(profileId = currentProfile, kind = "progress")) }
    }

    /** This offering's episode places for a series. */
    fun episodePlaces(series: VodItem) =
        places().filter { it.type == "episode" && it.item.id == series.id && it.fp == fp() }

    fun savePlace(
        item: VodItem,
        positionMs: Long,
        durationMs: Long,
        watched: Boolean,
        season: VodSeason? = null,
        episode: VodEpisode? = null,
        fp: String = this.fp(),
        peeking: Boolean = false,
    ) {
        // A title the trail does not keep is only written down when the trail
        // asks for a card; otherwise it at most moves the follow on.
        if (!trail.keepsTitle(fp, item)) {
            // AdultTrail.episode is told whether the trail is on, whether this is a non-peek
            // episode of a followed series, whether it would be a waiting card (no position, no
            // duration, not watched), and whether it is watched.
            when (
                AdultTrail.episode(
                    trail.on(),
                    true,
                    episode != null && !peeking && followed(fp, item),
                    episode != null && !watched && positionMs == 0L && durationMs == 0L,
                    watched,
                )
            ) {
                AdultTrail.Episode.Card -> {}
                // For this outcome the follow moves on and any waiting card for the episode is
                // dropped, but no place is written.
                AdultTrail.Episode.UpTo -> {
                    // A missing season counts as season 0.
                    moveUpTo(fp, item, season?.number ?: 0, episode!!.number, episode.id)
                    return
                }
                else -> return
            }
        }
        // Shared titles write to the shared record unless the viewer is only peeking.
        val (owner, kind) = placeOwner(item, peeking, fp)
        // While peeking at a shared show, the viewer's season, episode and position are also
        // stored as a Peek under the empty owner. together() reads these back through
        // Together.peeksFor.
        if (peeking) sharedShowOf(item, fp)?.let { show ->
            store.put("", "tpeek", Together.peekKey(show.key, currentProfile),
                Peek(show.key, currentProfile, season?.number, episode?.number, positionMs, Store.now()).value())
        }
        // A series saved without an episode uses the movie-style key. For example, offering "x"
        // and series "s1" give "x/movie/s1".
        val key = placeKey(item, episode, fp)
        // Timed as an edit of whatever is stored there already.
        val editedAt = SyncTiming.editedAt(store.get(owner, kind, key)?.updatedAt, Store.now())
        store.put(
            owner, kind, key,
            buildJsonObject {
                // The episode's own play address is used when there is one, otherwise the title's.
                val play = episode?.play ?: item.play
                put("positionMs", positionMs); put("durationMs", durationMs); put("watched", watched)
                put("title", episode?.title ?: item.title)
                // Only episodes carry series and season fields. seriesId is the series' own id.
                if (episode != null) {
                    put("seriesId", item.id)
                    season?.let { put("season", it.number) }
                    put("episode", episode.number)
                    put("seasonId", episode.seasonId)
                    put("episodeTitle", episode.title)
                }
                put("play", play.withoutSecrets())
                put("item", slim(item))
            },
            editedAt,
        )
    }

    /** Catch-up progress, kept with the other places. */
    fun saveRecording(item: VodItem, place: Recordings.Place, fp: String = this.fp()) {
        // A recording on a channel the trail does not keep is not written down.
        if (!trail.keepsChannel(fp, place.play.channelId)) return
        // adultPlace later reads the channel from this key, taking the text after "/catchup/" up
        // to the first '@'.
        val key = "$fp/catchup/${place.id}"
        // Catch-up places always go to this profile's own progress and never to the shared record.
        store.put(
            currentProfile, "progress", key,
            buildJsonObject {
                put("positionMs", place.positionMs)
                put("durationMs", place.durationMs)
                put("watched", place.finished)
                put("title", item.title)
                put("play", place.play.encode())
                put("item", slim(item))
            },
        )
    }

    /** The catch-up places of an offering. */
    fun recordings(fp: String = this.fp()) =
        places().filter { it.type == "catchup" && it.fp == fp }

    // ownerOf finds the record, shared or the profile's own, that holds this key.
    fun markWatched(key: String) {
        val (owner, kind) = ownerOf(key)
        // A missing record or one that is not a JSON object leaves nothing to change.
        val had = store.get(owner, kind, key) ?: return
        val o = had.obj ?: return
        // Timed as an edit of the record it replaces.
        val editedAt = SyncTiming.editedAt(had.updatedAt, Store.now())
        store.put(
            owner, kind, key,
            buildJsonObject {
                // Every field is copied except watched and positionMs. The position is then set to
                // the duration, so a 1200000 ms duration gives positionMs 1200000 and left becomes
                // 0.
                o.forEach { (k, e) -> if (k != "watched" && k != "positionMs") put(k, e) }
                put("positionMs", o.long("durationMs") ?: 0L); put("watched", true)
            },
            editedAt,
        )
    }

    fun forgetPlace(key: String) {
        // Like markWatched, this deletes from whichever record ownerOf picks.
        val (owner, kind) = ownerOf(key)
        store.put(owner, kind, key, null)
    }

    /**
     * Forget several places at once, handing back an action that puts them
     * back.
     */
    fun forgetPlaces(keys: List<String>): () -> Unit {
        // The values are saved before anything is deleted. Keys with no record are skipped, so the
        // undo touches only places that existed.
        val removed = keys.mapNotNull { key ->
            val (owner, kind) = ownerOf(key)
            store.get(owner, kind, key)?.value?.let { Triple(owner to kind, key, it) }
        }
        removed.forEach { (place, key, _) -> store.put(place.first, place.second, key, null) }
        // Undo writes the saved values back under the same owner and kind. Anything written to
        // those keys in the meantime is overwritten.
        return {
            removed.forEach { (place, key, value) ->
                store.put(place.first, place.second, key, value)
            }
        }
    }

    /** Forget every place in this profile's progress. */
    fun clearPlaces() {
        // Iterates this profile's own progress keys. Each key still goes through ownerOf, so a key
        // that also exists in the shared record is deleted wherever Together.target points.
        store.of(currentProfile, "progress").forEach { forgetPlace(it.key) }
    }

    /**
     * Every trail record this profile holds: recent channels, and places with
     * whether each is a card on a followed show.
     */
    fun trailKept(): List<AdultTrail.Kept> {
        // Recent keys are fp/channelId. The id gets a "recent|" prefix, and the channel predicate
        // is asked about the offering and the rest of the key.
        val channels = store.of(currentProfile, "recent").map {
            AdultTrail.Kept(
                "recent|${it.key}",
                trail.channel(it.key.substringBefore('/'), it.key.substringAfter('/')),
            )
        }
        // Each place gets a "progress|" id, whether it counts as adult, and whether it is a
        // waiting card on a followed show.
        val places = store.of(currentProfile, "progress").map {
            AdultTrail.Kept("progress|${it.key}", adultPlace(it), followedCard(it))
        }
        return channels + places
    }

    /** A waiting card on a followed show. */
    private fun followedCard(i: SyncItem): Boolean {
        // Records that place() cannot read are never counted as followed cards.
        val pl = place(i) ?: return false
        return pl.waiting && followed(pl.fp, pl.item)
    }

    private fun adultPlace(i: SyncItem): Boolean {
        val fp = i.key.substringBefore('/')
        // For example, "x/catchup/ch7@90" gives offering "x" and channel "ch7". A key with no '@'
        // uses everything after "/catchup/".
        if (i.key.split('/').getOrNull(1) == "catchup") {
            return trail.channel(fp, i.key.substringAfter("/catchup/").substringBefore('@'))
        }
        // Other places are judged by their stored title, and a record without a readable item
        // counts as not adult.
        return i.obj?.str("item")?.let(VodItem::decode)
            ?.let { trail.title(fp, it) } ?: false
    }

    /**
     * Clear the trail records [AdultTrail.clear] picks and return how many
     * were cleared. Watched episodes of followed shows among them move the
     * follow on first.
     */
    fun clearAdultTrail(): Int {
        // AdultTrail.clear picks the ids to clear from everything trailKept reports.
        val ids = AdultTrail.clear(trail.on(), trailKept())
        store.of(currentProfile, "progress")
            .filter { ids.contains("progress|${it.key}") }
            .mapNotNull(::place)
            .filter {
                // Before the records go, each watched episode of a followed show advances the
                // follow, so the follow still reflects progress after its places are gone.
                it.watched && it.type == "episode" && it.episode != null &&
                    followed(it.fp, it.item)
            }
            .forEach { moveUpTo(it.fp, it.item, it.season ?: 0, it.episode!!, it.id) }
        // The count returned is the one store.clear reports.
        return store.clear(currentProfile, ids)
    }

    /** Every shared show in the store, judged against [members]. */
    fun sharedShows() = Together.shows(
        store.items.values.filter { it.kind == "together" },
        members(),
    )

    // For every show this profile is in, placeAt is the latest updatedAt among shared places that
    // Together.showOf assigns to the show, or null when there are none. Each show scans the whole
    // shared record.
    fun together() = Together.of(currentProfile, sharedShows()).map { s ->
        // The latest update to any of this show's shared places.
        val placeAt = store.of("", "tprogress")
            .filter { Together.showOf(it.kind, it.key, it.value) == s.key }
            .maxOfOrNull { it.updatedAt }
        // share() stores the title as a JSON string. Anything that is not a primitive gives a null
        // item.
        Shared(
            s,
            (s.item as? JsonPrimitive)?.contentOrNull?.let(VodItem::decode),
            s.others(currentProfile),
            Together.peeksFor(s, currentProfile, store.items.values),
            placeAt,
        )
    }

    /** The keys of the shows this profile is in. */
    fun sharedKeys() = Together.of(currentProfile, sharedShows()).map { it.key }.toSet()

    /** The shared-show key of a series or movie; null for anything else. */
    fun showKeyOf(item: VodItem, fp: String): String? = when (item.kind) {
        // Series and movies each get their own show key. Any other kind, such as catch-up, cannot
        // be shared.
        VodKind.Series -> Together.showKey(fp, "series", item.id)
        VodKind.Movie -> Together.showKey(fp, "movie", item.id)
        else -> null
    }

    // Unlike showKeyOf, any kind other than a series is keyed as a movie here.
    fun sharedShowOf(item: VodItem, fp: String = this.fp()): SharedShow? {
        val key = Together.showKey(fp, if (item.kind == VodKind.Series) "series" else "movie", item.id)
        // Only shows this profile is in are searched. anyShowFor searches all of them.
        return Together.of(currentProfile, sharedShows()).firstOrNull { it.key == key }
    }

    /** The shared show for a title, whether or not this profile is in it. */
    fun anyShowFor(item: VodItem, fp: String = this.fp()): SharedShow? {
        val key = showKeyOf(item, fp) ?: return null
        return sharedShows().firstOrNull { it.key == key }
    }

    /**
     * Share a title with other profiles. Returns why it could not be shared,
     * or null when it was.
     */
    fun share(item: VodItem, with: List<String>, fp: String = this.fp()): String? {
        // Titles that are neither series nor movies come back with the localized reason and
        // nothing is written.
        val key = showKeyOf(item, fp) ?: return w.library.recordingNotTogether
        // This profile's own places and follows are handed to Together.share along with the title.
        val own = store.of(currentProfile, "progress") + store.of(currentProfile, "follow")
        // An IllegalArgumentException from Together.share is turned into the returned reason, and
        // the store stays unchanged.
        val out = try {
            Together.share(
                anyShowFor(item, fp),
                key,
                item.title,
                JsonPrimitive(slim(item)),
                listOf(currentProfile) + with,
                currentProfile,
                own,
                Store.now(),
            )
        } catch (e: IllegalArgumentException) {
            return e.message
        }
        // Every record Together.share returns is written in one putAll.
        store.putAll(out)
        return null
    }

    fun leave(show: SharedShow) = store.putAll(Together.leave(show, currentProfile, store.items.values, Store.now()))

    // The ask-alone flag lives on the shared show record under the empty owner, so it applies to
    // that show for everyone who reads it.
    fun setAskAlone(show: SharedShow, on: Boolean) =
        store.put("", "together", show.key, show.copy(askAlone = on).value())

    /**
     * A shared title's place is kept under the shared key, unless the viewer
     * is only peeking.
     */
    private fun placeOwner(item: VodItem, peeking: Boolean, fp: String = this.fp()): Pair<String, String> =
        if (peeking || sharedShowOf(item, fp) == null) currentProfile to "progress" else "" to "tprogress"

    /** Which record a place lives in. */
    private fun ownerOf(key: String): Pair<String, String> {
        // With no shared record under this key, the place belongs to the profile's own progress.
        val item = store.get("", "tprogress", key) ?: return currentProfile to "progress"
        return Together.target(currentProfile, "progress", key, item.value, sharedShows())
    }

    // An episode is keyed by its own id and anything else by the title id, for example
    // "x/episode/e12".
    private fun placeKey(item: VodItem, episode: VodEpisode?, fp: String = this.fp()) =
        if (episode != null) "$fp/episode/${episode.id}" else "$fp/movie/${item.id}"

    private fun place(i: SyncItem): Place? {
        val v = i.obj ?: return null
        // For "x/episode/e12", the type is "episode" and the id is "e12". Ids that contain '/' are
        // joined back together.
        val parts = i.key.split('/')
        // A record without a decodable stored item gives no place.
        val item = v.str("item")?.let(VodItem::decode) ?: return null
        return Place(
            key = i.key,
            type = parts.getOrNull(1) ?: return null,
            id = parts.drop(2).joinToString("/"), item = item,
            positionMs = v.long("positionMs") ?: 0L,
            durationMs = v.long("durationMs") ?: 0L,
            watched = v.bool("watched") ?: false,
            play = v.str("play").orEmpty(),
            season = v.int("season"), episode = v.int("episode"),
            seasonId = v.str("seasonId"), episodeTitle = v.str("episodeTitle"),
            updatedAt = i.updatedAt,
        )
    }

    private fun followOwner(fp: String, seriesId: String): Triple<String, String, String> {
        // Follows are keyed fp/series/seriesId. Together.target receives no stored value here,
        // unlike in ownerOf.
        val key = "$fp/series/$seriesId"
        val (owner, kind) = Together.target(currentProfile, "follow", key, null, sharedShows())
        return Triple(owner, kind, key)
    }

    fun follow(fp: String, seriesId: String): Follow? {
        val (owner, kind, key) = followOwner(fp, seriesId)
        // No record, or one that is not a JSON object, means the series has no follow.
        val item = store.get(owner, kind, key) ?: return null
        val o = item.obj ?: return null
        return Follow.of(o, item.updatedAt)
    }

    fun saveFollow(fp: String, series: VodItem, change: (Follow) -> Follow) {
        // A series with no follow record starts from a default Follow.
        val old = follow(fp, series.id) ?: Follow()
        // The change lambda sees the current follow and returns the one to store.
        val next = change(old)
        val (owner, kind, key) = followOwner(fp, series.id)
        // The new-episode stamp only moves when the new key changes.
        store.put(
            owner, kind, key,
            next.copy(newAt = if (next.newKey != old.newKey) Store.now() else next.newAt).toJson(series.title, slim(series)),
        )
    }

    /** Starting the episode marked new clears the mark. */
    fun startedEpisode(series: VodItem, episode: VodEpisode, fp: String = this.fp()) {
        val f = follow(fp, series.id)
        // A newKey has the form "e:" plus the episode id, so starting episode e5 clears a newKey
        // of "e:e5".
        if (f?.newKey == "e:${episode.id}") saveFollow(fp, series) { it.copy(newKey = null) }
    }

    /** A follow change the viewer chose, stamped with when. */
    fun chooseFollow(fp: String, series: VodItem, change: (Follow) -> Follow) =
        saveFollow(fp, series) { change(it).copy(chosenAt = Store.now()) }

    fun stopFollowing(fp: String, series: VodItem) {
        // Every listed title of the same show, in any offering, is taken off
        // the list and stops being followed too.
        store.of(currentProfile, "mylist")
            .filter { it.obj?.str("item")?.let(VodItem::decode)
                ?.let { s -> s.kind == VodKind.Series && sameShow(s, series) } == true }
            .forEach { i ->
                val itsFp = i.key.substringBefore('/')
                val item = i.obj?.str("item")?.let(VodItem::decode) ?: return@forEach
                store.put(currentProfile, "mylist", i.key, null)
                chooseFollow(itsFp, item) { it.copy(stopped = true, newKey = null) }
                forgetWaiting(itsFp, item.id)
            }
        // The given series is stopped even when it was never listed.
        chooseFollow(fp, series) { it.copy(stopped = true, newKey = null) }
        forgetWaiting(fp, series.id)
    }

    /** Listed series in the offerings merged in now, with their offering,
     *  most recently added first. */
    fun listedShows(): List<Pair<String, VodItem>> {
        // Keys are fp/kind/id. Only "series" entries in the merged offerings are kept, paired with
        // their offering.
        val here = fps()
        return store.of(currentProfile, "mylist")
            .filter { it.key.substringBefore('/') in here && it.key.split('/').getOrNull(1) == "series" }
            .sortedByDescending { it.obj?.long("addedAt") ?: 0L }
            .mapNotNull { i ->
                i.obj?.str("item")?.let(VodItem::decode)
                    ?.takeIf { it.kind == VodKind.Series }
                    ?.let { i.key.substringBefore('/') to it }
            }
    }

    /**
     * Give an episode a waiting card, unless it already has a place in this
     * profile.
     */
    fun queue(fp: String, series: VodItem, season: VodSeason, episode: VodEpisode) {
        // Only this profile's progress is checked. A place kept in the shared record does not
        // block a new card.
        if (store.get(currentProfile, "progress", placeKey(series, episode, fp)) != null) return
        // A position and duration of zero and not watched make the place a waiting card.
        savePlace(series, 0, 0, false, season, episode, fp)
    }

    /** Forget a series's waiting cards in an offering. */
    fun forgetWaiting(fp: String, seriesId: String) =
        places()
            .filter { it.fp == fp && it.item.id == seriesId && it.waiting }
            .forEach { forgetPlace(it.key) }

    /** Whether a series counts as followed, as [AdultTrail.followed] decides. */
    fun followed(fp: String, series: VodItem) = AdultTrail.followed(
        series,
        follow(fp, series.id)?.stopped ?: false,
        store.of(currentProfile, "mylist")
            .mapNotNull { it.obj?.str("item")?.let(VodItem::decode) },
    )

    /**
     * Move the follow up to an episode if that is further on, and drop the
     * episode's waiting card.
     */
    private fun moveUpTo(fp: String, series: VodItem, season: Int, episode: Int, episodeId: String) {
        val current = follow(fp, series.id)
            ?.let { f -> f.upToSeason?.let { s -> f.upToEpisode?.let { e -> NewEpisodes.At(s, e) } } }
        val at = AdultTrail.upTo(current, NewEpisodes.At(season, episode))
        // The follow is rewritten, and stamped as chosen, only when AdultTrail.upTo returns a
        // different point.
        if (at != current) chooseFollow(fp, series) { it.copy(upToSeason = at.season, upToEpisode = at.episode) }
        val card = store.get(currentProfile, "progress", "$fp/episode/$episodeId")
        // Only a card that is still waiting is removed. A started or watched place stays.
        if (card != null && place(card)?.waiting == true) store.put(currentProfile, "progress", card.key, null)
    }

    /** The episode's place, or a made-up finished one when the trail kept no
     *  place but the episode counts as watched. */
    fun doneAt(series: VodItem, season: VodSeason?, episode: VodEpisode, fp: String = this.fp()): Place? =
        placeOf(series, episode, fp = fp) ?: if (!trail.keepsTitle(fp, series) && season != null && watched(series, season, episode, fp))
            // Made-up places have zero position and duration and are stamped now, so they are
            // never stored and sort as brand new.
            Place(
                key = placeKey(series, episode, fp), type = "episode", id = episode.id, item = series,
                positionMs = 0, durationMs = 0, watched = true, play = episode.play,
                season = season.number, episode = episode.number, seasonId = episode.seasonId,
                episodeTitle = episode.title, updatedAt = Store.now(),
            ) else null

    /** An episode is watched when its place says so, or when the follow is
     *  already up to it. */
    fun watched(series: VodItem, season: VodSeason, episode: VodEpisode, fp: String = this.fp()): Boolean {
        // A place marked watched settles it without reading the follow.
        if (placeOf(series, episode, fp = fp)?.watched == true) return true
        val f = follow(fp, series.id) ?: return false
        // Without an up-to point, UpNext.upToCovers decides from null.
        return UpNext.upToCovers(f.upToSeason?.let { s -> f.upToEpisode?.let { e -> NewEpisodes.At(s, e) } }, season.number, episode.number)
    }

    /** Waiting cards of listed, still followed shows, one per show. */
    fun newEpisodes(): List<NextEpisode> {
        // Listed series across every merged offering. sameShow lets a card from one offering match
        // a listing in another.
        val listed = listedShows().map { it.second }
        val cards = places()
            .filter { it.waiting && it.episode != null }
            .filter { pl -> listed.any { sameShow(it, pl.item) } }
            .mapNotNull { pl ->
                val f = follow(pl.fp, pl.item.id)
                // Stopped follows give no card. A card is new when the follow's newKey names its
                // episode.
                if (f?.stopped == true) null else NextEpisode(pl, isNew = f?.newKey == "e:${pl.id}")
            }.distinctBy { it.place.fp to it.place.item.id }
        val keys = sharedKeys()
        val kept = mutableListOf<NextEpisode>()
        // After Together.once, only the first card for each show, judged by sameShow, is kept, so
        // a show offered in two offerings appears once.
        for (c in Together.once(cards, { it.place.item }) { showKeyOf(it.place.item, it.place.fp) in keys }) {
            if (kept.none { sameShow(it.place.item, c.place.item) }) kept += c
        }
        return kept
    }

    // Records that SportsFollow.fromJson cannot read are skipped, and the rest are ordered by key.
    fun sportsFollows(): List<SportsFollow> =
        store.of(currentProfile, "sportsfollow")
            .mapNotNull { SportsFollow.fromJson(it.obj) }
            .sortedBy { it.key }

    // Prefs are stored under the single key "prefs". Defaults are used when no record decodes.
    fun sportsPrefs(): SportsPrefs =
        store.of(currentProfile, "sportsprefs").firstNotNullOfOrNull { SportsPrefs.fromJson(it.obj) } ?: SportsPrefs()

    fun saveSportsPrefs(prefs: SportsPrefs) =
        store.put(currentProfile, "sportsprefs", "prefs", prefs.toJson())

    // Following stamps followedAt with the current time, and unfollowing deletes the record.
    fun followSports(follow: SportsFollow, on: Boolean) =
        store.put(
            currentProfile, "sportsfollow", follow.key,
            if (on) follow.copy(followedAt = nowMillis()).toJson() else null,
        )

    fun orderFavourites(list: String, ids: List<String>, fp: String = this.fp()) {
        // Each id becomes its own group, so each gets its own index.
        orderFavouritesAcross(list, ids.map { fp to listOf(it) })
    }

    // Entries get addedAt 0, 1, 2 by group. Since setFavourite stamps Store.now(), channels added
    // later sort after every reordered one.
    fun orderFavouritesAcross(list: String, items: List<Pair<String, List<String>>>) {
        // Each group's position is written as its entries' "addedAt".
        items.forEachIndexed { index, (sourceFp, ids) ->
            ids.forEach { id ->
                val key = "$list/$sourceFp/$id"
                // Channels not in the list are skipped, so ordering never adds a membership.
                val old = store.get(currentProfile, "favourite", key)?.obj ?: return@forEach
                // Only addedAt is replaced, and the other stored fields are kept.
                store.put(currentProfile, "favourite", key, JsonObject(old + ("addedAt" to JsonPrimitive(index.toLong()))))
            }
        }
    }

    // Takes the start in seconds and looks up the key in milliseconds.
    fun hasReminder(channelId: String, startSeconds: Long, fp: String = this.fp()): Boolean =
        store.get(currentProfile, "reminder", reminderKey(channelId, startSeconds, fp)) != null

    // start and stop are in seconds. The key holds start × 1000 and endsAt holds stop × 1000.
    fun setReminder(
        channelId: String,
        channelName: String,
        title: String,
        start: Long,
        stop: Long,
        on: Boolean,
        fp: String = this.fp(),
    ) = store.put(
        currentProfile,
        "reminder",
        reminderKey(channelId, start, fp),
        if (on) buildJsonObject {
            put("title", title)
            put("endsAt", stop * 1000)
            put("channelName", channelName)
        } else null,
    )

    fun reminders(): List<Reminder> =
        store.of(currentProfile, "reminder")
            .filter { it.key.startsWith("${fp()}/") }
            .mapNotNull { i ->
                val parts = i.key.removePrefix("${fp()}/").split('/')
                val v = i.obj ?: return@mapNotNull null
                // A key whose last segment is not a number is skipped.
                val start = parts.last().toLongOrNull() ?: return@mapNotNull null
                Reminder(
                    channelId = parts.dropLast(1).joinToString("/"),
                    startMs = start,
                    endsAt = v.long("endsAt") ?: 0L,
                    title = v.str("title").orEmpty(),
                    channelName = v.str("channelName").orEmpty(),
                )
            }
            .sortedBy { it.startMs }

    // For example, offering "x", channel "ch" and 90 seconds give "x/ch/90000".
    fun reminderKey(channelId: String, startSeconds: Long, fp: String = this.fp()) =
        "$fp/$channelId/${startSeconds * 1000}"

    data class Reminder(
        val channelId: String,
        val startMs: Long,
        val endsAt: Long,
        val title: String,
        val channelName: String,
    )

    data class Shared(
        val show: SharedShow,
        val item: VodItem?,
        val others: List<String>,
        val peeks: List<Peek>,
        /** When any of the show's shared places was last updated. */
        val placeAt: Long?,
    )

    // Moves every reminder of an offering by a number of seconds, which may be negative, rewriting
    // each key and end time.
    fun shiftReminders(sourceFp: String, seconds: Long) {
        store.of(currentProfile, "reminder")
            .filter { it.key.startsWith("$sourceFp/") }
            .forEach { old ->
                val parts = old.key.split('/')
                val start = parts.last().toLongOrNull() ?: return@forEach
                val v = old.obj ?: return@forEach
                // The old key is deleted before the new one is written. A reminder already at the
                // new key is overwritten.
                store.put(currentProfile, "reminder", old.key, null)
                // For example, a start of 90000 ms moved by 60 seconds becomes 150000.
                val key = (parts.dropLast(1) + (start + seconds * 1000).toString()).joinToString("/")
                store.put(
                    currentProfile, "reminder", key,
                    buildJsonObject {
                        put("title", v.str("title").orEmpty())
                        // When endsAt is missing, the start is used in its place before the shift.
                        put("endsAt", (v.long("endsAt") ?: start) + seconds * 1000)
                        put("channelName", v.str("channelName").orEmpty())
                    },
                )
            }
    }

    // A missing layout record reaches HomeLayout.fromJson as null.
    fun homeLayout(kids: Boolean): HomeLayout.Merged =
        HomeLayout.merge(HomeLayout.fromJson(store.get(currentProfile, "home", "layout")?.value), kids)

    fun saveHomeLayout(layout: HomeLayout) =
        store.put(currentProfile, "home", "layout", layout.toJson())

    // Reads any profile's limits, hidden keys and allowed keys, not just the current profile's.
    fun limits(kids: Boolean, profileId: String = currentProfile): ProfileLimits =
        ProfileLimits.of(
            store.get(profileId, "limits", "profile")?.obj,
            store.of(profileId, "hide").map { it.key },
            kids,
            store.of(profileId, "allow").map { it.key },
        )

    // The existing limits record is passed to ProfileLimits.value along with the three flags.
    fun setLimits(adult: Boolean, lockedOut: Boolean, leaveNeedsPin: Boolean, profileId: String = currentProfile) {
        store.put(
            profileId,
            "limits",
            "profile",
            ProfileLimits.value(
                adult,
                lockedOut,
                leaveNeedsPin,
                store.get(profileId, "limits", "profile")?.obj,
            ),
        )
    }

    // A hidden entry without a stored name shows the last key segment.
    fun profileHides(profileId: String = currentProfile): Map<String, String> =
        store.of(profileId, "hide").associate { i ->
            i.key to (i.obj?.str("name") ?: i.key.substringAfterLast('/'))
        }

    fun hideGroupForProfile(groupId: String, name: String, fp: String = this.fp()) {
        store.put(currentProfile, "hide", "$fp/live/$groupId", buildJsonObject { put("name", name) })
    }

    fun hideChannelForProfile(groupId: String, channelId: String, name: String, fp: String = this.fp()) {
        // A channel key extends its group's key, as in fp/live/group/channel.
        store.put(currentProfile, "hide", "$fp/live/$groupId/$channelId", buildJsonObject { put("name", name) })
    }

    fun unhideForProfile(key: String, profileId: String = currentProfile) {
        store.put(profileId, "hide", key, null)
    }

    // All items share one timestamp. Keys to show are sent as deletions only when a hide record
    // exists for them.
    fun bulkHideForProfile(profileId: String, hide: List<Pair<String, String>>, show: List<String>) {
        val at = nowMillis()
        store.putAll(
            hide.map { (key, name) ->
                SyncItem(profileId, "hide", key, buildJsonObject { put("name", name) }, at)
            } + show
                .filter { store.get(profileId, "hide", it) != null }
                .map { key ->
                    SyncItem(profileId, "hide", key, JsonNull, at, deleted = true)
                },
        )
    }

    /** A copy of a title small enough to store with a record, with secrets
     *  taken out of its addresses. */
    private fun slim(item: VodItem) = item.copy(
        poster = item.poster?.withoutSecrets(),
        backdrop = null,
        description = item.description?.take(400),
        cast = item.cast?.take(160),
        director = item.director?.take(80),
        play = item.play.withoutSecrets(),
    ).encode()

    /** The ids in an offering marked as not adult. */
    fun notAdult(fp: String = this.fp()): Set<String> = buildSet {
        // The records are read from the empty owner, so every profile sees the same set for an
        // offering.
        store.of("", "notadult")
            .filter { it.key.startsWith("$fp/") }
            .forEach { add(it.key.removePrefix("$fp/")) }
    }

    data class Place(
        val key: String, val type: String, val id: String, val item: VodItem,
        val positionMs: Long, val durationMs: Long, val watched: Boolean, val play: String,
        val season: Int?, val episode: Int?, val seasonId: String?, val episodeTitle: String?,
        val updatedAt: Long,
    ) {
        val left get() = (durationMs - positionMs).coerceAtLeast(0)
        /**
         * For example, 300000 of 1200000 ms gives 0.25. A zero duration gives 0.
         */
        val fraction get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
        /** An episode card not started yet. */
        val waiting get() = type == "episode" && !watched && positionMs == 0L && durationMs == 0L
        /** The offering the place belongs to. */
        val fp get() = key.substringBefore('/')
    }

    data class FavList(val key: String, val name: String, val position: Int)

    data class NextEpisode(val place: Place, val isNew: Boolean) {
        val caption get() = NewEpisodes.caption(isNew, place.season, place.episode)
    }

    companion object {
        const val FOLLOW = "follow"

        /**
         * The key of the built-in favourites list that lists() always puts first.
         */
        const val DEFAULT_LIST = "default"
    }
}
