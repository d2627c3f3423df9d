package tv.lorvizo.screens.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import tv.lorvizo.kids.KidsPalette
import tv.lorvizo.screens.compat.languageName
import tv.lorvizo.settings.LastPlace
import tv.lorvizo.settings.ProfileSettings
import tv.lorvizo.settings.StartPlace
import tv.lorvizo.words.w

/**
 * Settings kept in the [Store]. Synced ones are stored under the profile when
 * [ProfileSettings] says so; local ones stay with this device.
 */
class Prefs(private val store: Store, private val profile: () -> String = { "" }) {
    // Appearance and behaviour.
    var accent by synced("accent", "LorviZo")
    var trueBlack by synced("trueBlack", false)
    var language by synced("language", "")
    // Live TV.
    var showChannelNumbers by synced("showChannelNumbers", true)
    var numberMyChannels by synced("numberMyChannels", false)
    var showChannelLogos by synced("showChannelLogos", true)
    var startOnLastChannel by synced("startOnLastChannel", true)
    var reminderLeadMin by synced("reminderLeadMin", 1)   // how early to remind, in minutes
    // Playback.
    var skipButtonsS by synced("skipButtonsS", 10)
    var skipRingS by synced("skipRingS", 60)
    var continueKeepDays by synced("continueKeepDays", 30)
    var guideKeepDays by synced("guideKeepDays", 3)
    var liveAsGuide by synced("liveAsGuide", true)
    var nextEpisode by synced("nextEpisode", "AtCredits")   // what plays when an episode ends
    var addWatchedToList by synced("addWatchedToList", true)
    var backFlipsChannel by synced("backFlipsChannel", false)
    var channelUpRaises by synced("channelUpRaises", false)
    // Subtitles.
    var autoCaptions by synced("autoCaptions", false)
    var captionSize by synced("captionSize", "Medium")
    var captionBox by synced("captionBox", true)
    var audioLanguage by synced("audioLanguage", "")
    var subtitleLanguages by synced("subtitleLanguages", "")
    var guideUpdateHours by synced("guideUpdateHours", 6)   // how often the guide refreshes, in hours
    // What the app shows you.
    var showRatings by synced("showRatings", true)
    var titleOrder by synced("titleOrder", "Playlist")
    var adultOutOfHistory by synced("adultOutOfHistory", true)
    var adultHub by synced("adultHub", true)
    var adultHubName by synced("adultHubName", "")
    var adultHubShut by synced("adultHubShut", "")
    var controlsNoteSeen by synced("controlsNoteSeen", true)
    var homeFirstSeenAt by synced("homeFirstSeenAt", 0L)
    var homePickDismissed by synced("homePickDismissed", false)
    var kidsWorld by synced("kidsWorld", false)
    // Raw stored values; the public properties below check them.
    private var storedKidsPalette by synced("kidsPalette", "ocean")
    private var storedKidsTiles by synced("kidsTiles", "3")

    /** Only known palette ids are stored. */
    var kidsPalette: String
        get() = KidsPalette.get(storedKidsPalette).id
        set(value) { if (value in KidsPalette.ids) storedKidsPalette = value }

    /** Only "2" or "3"; anything else reads as "3". */
    var kidsTiles: String
        get() = storedKidsTiles.takeIf { it == "2" || it == "3" } ?: "3"
        set(value) { if (value == "2" || value == "3") storedKidsTiles = value }

    // Per profile, or this device without one.
    var lastPlace: LastPlace.Channel?
        get() = LastPlace.Channel.of(store.get(placeOf(), "last", "channel")?.value)
        set(v) { store.put(placeOf(), "last", "channel", v?.toJson()) }
    var startPlace: StartPlace.Place?
        get() = StartPlace.Place.of(store.get(placeOf(), "last", "place")?.value)
        set(v) { store.put(placeOf(), "last", "place", v?.toJson()) }
    // 0 when no place has ever been stored.
    val startPlaceAt: Long get() = store.get(placeOf(), "last", "place")?.updatedAt ?: 0L
    /** When the last channel was last stored. */
    val lastPlaceAt: Long get() = store.get(placeOf(), "last", "channel")?.updatedAt ?: 0L
    /** The playlist last chosen. */
    val chosenPlaylist: String? get() = LastPlace.playlistOf(store.get(placeOf(), "last", "playlist")?.value)
    /** Whether every playlist was chosen at once. */
    val allPlaylists: Boolean get() = LastPlace.allOf(store.get(placeOf(), "last", "playlist")?.value)
    fun choosePlaylist(fp: String?, all: Boolean) {
        // Neither a playlist nor all chosen stores null and clears the choice.
        store.put(placeOf(), "last", "playlist", if (fp == null && !all) null else LastPlace.playlistValue(fp, all))
    }

    /** Kept on this device only; an empty value means none. */
    var refusedChannel: String?
        get() = (store.get("local", DEVICE, "refusedChannel")?.value as? JsonPrimitive)
            ?.contentOrNull?.takeIf { it.isNotEmpty() }
        set(v) { store.put("local", DEVICE, "refusedChannel", JsonPrimitive(v ?: "")) }
    /** The last channel watched in the given source. */
    fun lastChannelIn(sourceFp: String): String? =
        lastPlace?.takeIf { it.source == sourceFp }?.channel
        // Older builds kept a bare channel key on the device; use it only while
        // no newer place has been stored.
            ?: (store.get("local", DEVICE, "lastChannel")?.value as? JsonPrimitive)
                ?.contentOrNull?.takeIf { lastPlace == null && it.isNotEmpty() }

    // A stored profile entry wins, even an empty one. The device list is read only when no entry
    // exists, and the setter never writes it, so the first save shadows it.
    var recentSearches: List<String>
        get() = store.get(placeOf(), "last", "searches")?.let { v -> LastPlace.searchesOf(v.value) }
            // Searches an older build kept on the device.
            ?: (store.get("local", DEVICE, "recentSearches")?.value as? JsonArray)
                ?.mapNotNull { it.jsonPrimitive.contentOrNull }
            ?: emptyList()
        set(v) { store.put(placeOf(), "last", "searches", LastPlace.searchesValue(v)) }

    // Watching.
    var freezeRecovery by local("freezeRecovery", true)
    var freezeNote by local("freezeNote", true)
    var bufferMs by local("bufferMs", 3_000)
    var askWhoAfterMin by local("askWhoAfterMin", 15) // leave a profile this long and the app asks who's watching
    var lastActive by local("lastActive", "")
    // This device itself, not this viewer.
    var anonymousCounts by local("anonymousCounts", true)
    var installId by local("installId", "")
    var updateChecked by local("updateChecked", "")
    var laterBuild by local("laterBuild", 0)
    var laterAt by local("laterAt", "")
    var termsAccepted by local("termsAccepted", "")

    // Without a profile, places are stored under "local".
    private fun placeOf() = profile().ifEmpty { "local" }

    private fun <T : Any> synced(name: String, default: T) =
        Setting({ if (ProfileSettings.ofProfile(name)) profile() else "" }, "setting", name, default)

    private fun <T : Any> local(name: String, default: T) =
        Setting({ "local" }, DEVICE, name, default)

    inner class Setting<T : Any>(private val whose: () -> String, private val kind: String, private val name: String, private val default: T) {
        // The place is resolved on every access, so switching profile changes which entry is read
        // or written.
        @Suppress("UNCHECKED_CAST") operator fun getValue(thisRef: Any?, property: Any?): T {
            val place = whose()
            // A setting that needs a profile reads as its default while no profile is active,
            // whatever is stored under "".
            if (kind == "setting" && place.isEmpty() && ProfileSettings.requiresProfile(name)) return default
            val own = store.get(place, kind, name)
            // Until settings are migrated, the copy without a profile stands in for the profile's own.
            val item = own ?: store.get("", kind, name)?.takeIf { place != "" && ProfileSettings.hasLegacyCopy(name) && store.get("", "migrated", "settings") == null }
            // A missing entry, JSON null, or an array or object reads as the default.
            val raw = (item?.value as? JsonPrimitive)?.contentOrNull ?: return default
            // Values are stored as text and parsed by the type of the default, so a stored "abc"
            // for an Int setting, or "yes" for a Boolean, reads back as the default. Any other
            // default type returns the raw text.
            return when (default) { is Boolean -> (raw.toBooleanStrictOrNull() ?: default) as T; is Int -> (raw.toIntOrNull() ?: default) as T; is Long -> (raw.toLongOrNull() ?: default) as T; else -> raw as T }
        }
        operator fun setValue(thisRef: Any?, property: Any?, value: T) {
            // Numbers and booleans keep their JSON type. Everything else, Strings included, is
            // stored as its toString() text.
            val element = when (value) { is Boolean -> JsonPrimitive(value); is Number -> JsonPrimitive(value); else -> JsonPrimitive(value.toString()) }
            val place = whose()
            // Writes are dropped, not stored under "", for a setting that needs a profile when
            // none is active.
            if (kind == "setting" && place.isEmpty() && ProfileSettings.requiresProfile(name)) return
            // One timestamp for both writes, so the profile's copy and the copy without a profile
            // agree.
            val now = Store.now()
            store.put(place, kind, name, element, now)
            // Keeps the copy without a profile in step under the same timestamp, so readers that
            // fall back to it see the latest value.
            if (kind == "setting" && place != "" && ProfileSettings.hasLegacyCopy(name)) store.put("", kind, name, element, now)
        }
    }

    companion object {
        const val DEVICE = "device"

        /** The choices offered for the skip buttons, in seconds. */
        val SKIP_BUTTON_CHOICES = listOf(5, 10, 15, 30, 60)
        val SKIP_RING_CHOICES = listOf(10, 30, 60, 120, 300, 600)
        val CONTINUE_KEEP_CHOICES = listOf(14, 30, 90, 0)
        val GUIDE_KEEP_CHOICES = listOf(1, 2, 3, 7)
        val GUIDE_UPDATE_CHOICES = listOf(3, 6, 12, 24)
        val BUFFER_CHOICES = listOf(1_500, 3_000, 5_000, 8_000)
        val REMINDER_CHOICES = listOf(0, 1, 5, 10)
        /** The choices for [askWhoAfterMin], in minutes. */
        val ASK_WHO_CHOICES = listOf(15, 0, 60)
        /** The short label for a skip length given in seconds. */
        fun skipLabel(seconds: Int): String =
            if (seconds < 60) w.settings.secondsShort(seconds.toString()) else w.settings.minutesShort(seconds / 60)
        /** The language codes offered in settings. */
        private val LANGUAGE_CODES = listOf("en", "fr", "es", "de", "it", "pt", "nl", "pl", "ru", "ar", "hi", "zh", "ja", "ko", "tr", "el", "sv")
        /**
         * Rebuilt on each access, so the names follow the current language tag.
         */
        val LANGUAGES: List<Pair<String, String>> get() =
            LANGUAGE_CODES.map { it to languageName(it, w.tag) }
        /**
         * Rebuilt on each access so the labels follow the current language. The ids are what
         * [nextEpisode] stores.
         */
        val NEXT_EPISODE: List<Pair<String, String>> get() = listOf(
            "AtCredits" to w.settings.atTheCredits,
            "WhenItEnds" to w.settings.whenItEnds,
            "DontPlay" to w.settings.dontPlayIt
        )
        /**
         * Rebuilt on each access for the current language. The first value is what [captionSize]
         * stores.
         */
        val CAPTION_SIZES: List<Triple<String, String, Int>> get() = listOf(
            Triple("Small", w.settings.small, 80),
            Triple("Medium", w.settings.medium, 100),
            Triple("Large", w.settings.large, 130),
            Triple("Huge", w.settings.extraLarge, 165)
        )
    }
}
