package tv.lorvizo.together

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import tv.lorvizo.account.SyncItem
import tv.lorvizo.source.VodItem
import tv.lorvizo.words.w

/**
 * Watching together across profiles. A shared show is a "together" row with no profile; while a
 * profile is in it, the show's places and follow live in the shared "tprogress" and "tfollow"
 * rows (no profile) instead of the profile's own "progress" and "follow". A look on one's own
 * is a peek ("tpeek"). Row keys name the show: "fp/movie/id", "fp/series/id", and an episode's
 * "fp/episode/id" through the series id its value holds.
 */
object Together {
    val TOGETHER: String get() = w.common.together
    const val PEEK_LABEL = "Just peek"

    /** How a profile starts a shared show: together, or first asked, naming who to wait for. */
    sealed interface Start {
        data object Together : Start
        data class Ask(val waitFor: List<String>) : Start
    }

    fun showKey(fp: String, type: String, id: String): String = "$fp/$type/$id"

    fun peekKey(showKey: String, profileId: String): String = "$showKey#$profileId"

    /** The shows of the "together" [rows]; with [members] given, only members count, and a show needs two. */
    fun shows(rows: Collection<SyncItem>, members: Set<String>?): List<SharedShow> =
        rows.filter { it.kind == "together" && it.profileId == "" && !it.deleted }
            .mapNotNull { SharedShow.of(it.key, it.value) }
            .map { s -> if (members == null) s else s.copy(profiles = s.profiles.filter { it in members }) }
            .filter { it.profiles.size >= 2 }

    /** The shows [profileId] is in. */
    fun of(profileId: String, shows: List<SharedShow>): List<SharedShow> = shows.filter { it.has(profileId) }

    /** The show a row of [kind] and [key] belongs to; null for anything that is not a show's. */
    fun showOf(kind: String, key: String, value: JsonElement?): String? {
        if (kind == "tpeek") return key.substringBeforeLast('#')
        val parts = key.split('/')
        if (parts.size < 3) return null
        val id = parts.drop(2).joinToString("/")
        return when (parts[1]) {
            "movie", "series" -> showKey(parts[0], parts[1], id)
            "episode" -> ((value as? JsonObject)?.get("seriesId") as? JsonPrimitive)?.contentOrNull
                ?.let { showKey(parts[0], "series", it) }
            else -> null
        }
    }

    /** Who holds a row of [kind] and [key]: the shared rows while [profileId] is in its show, else the profile. */
    fun target(profileId: String, kind: String, key: String, value: JsonElement?, shows: List<SharedShow>): Pair<String, String> {
        val show = showOf(kind, key, value) ?: return profileId to kind
        return if (of(profileId, shows).any { it.key == show }) "" to "t$kind" else profileId to kind
    }

    /**
     * The rows of [kind] that [profileId] sees: its own, save those of the shows it is in, and the
     * shared rows of those shows, as its own.
     */
    fun seen(profileId: String, kind: String, rows: Collection<SyncItem>, shows: List<SharedShow>): List<SyncItem> {
        val mine = of(profileId, shows).map { it.key }.toSet()
        return rows.filter { r ->
            !r.deleted && when {
                r.profileId == profileId && r.kind == kind -> showOf(kind, r.key, r.value) !in mine
                r.profileId == "" && r.kind == "t$kind" -> showOf(kind, r.key, r.value) in mine
                else -> false
            }
        }.map { if (it.profileId == "") it.copy(profileId = profileId, kind = kind) else it }
    }

    /** The others' peeks at [show], newest first. */
    fun peeksFor(show: SharedShow, profileId: String, rows: Collection<SyncItem>): List<Peek> =
        rows.filter { it.kind == "tpeek" && it.profileId == "" && !it.deleted && it.key.startsWith("${show.key}#") }
            .mapNotNull { Peek.of(it.value) }
            .filter { it.profileId != profileId && show.has(it.profileId) }
            .sortedByDescending { it.at }

    /**
     * The rows that share [key] ([title], stored [item]) with [profiles], or add them to the
     * [existing] show; started by [by], whose own places and follow of the show ([own]) become the
     * shared ones when the show is new. Refused (IllegalArgumentException, with the words to show)
     * when fewer than two would be in it.
     */
    fun share(
        existing: SharedShow?,
        key: String,
        title: String,
        item: JsonElement?,
        profiles: List<String>,
        by: String,
        own: List<SyncItem>,
        now: Long,
    ): List<SyncItem> {
        val all = ((existing?.profiles ?: emptyList()) + profiles).distinct()
        require(all.size >= 2) { w.library.pickOneMore }
        val show = SharedShow(key, key.substringBefore('/'), title, item, all, existing?.askAlone ?: false)
        val out = mutableListOf(SyncItem("", "together", key, show.value(), now))
        if (existing == null) {
            own.filter { it.profileId == by && !it.deleted && (it.kind == "progress" || it.kind == "follow") && showOf(it.kind, it.key, it.value) == key }
                .forEach {
                    out += SyncItem("", "t${it.kind}", it.key, it.value, now)
                    out += SyncItem(by, it.kind, it.key, JsonNull, now, deleted = true)
                }
        }
        return out
    }

    /**
     * The rows that take [profileId] out of [show]: it keeps the shared places and follow as its
     * own; a show left with one profile ends, that profile keeping them too.
     */
    fun leave(show: SharedShow, profileId: String, rows: Collection<SyncItem>, now: Long): List<SyncItem> {
        val remaining = show.others(profileId)
        val shared = rows.filter {
            it.profileId == "" && !it.deleted && (it.kind == "tprogress" || it.kind == "tfollow") &&
                showOf(it.kind.removePrefix("t"), it.key, it.value) == show.key
        }
        val peeks = rows.filter { it.profileId == "" && !it.deleted && it.kind == "tpeek" && it.key.startsWith("${show.key}#") }
        fun ownCopies(id: String) = shared.map { SyncItem(id, it.kind.removePrefix("t"), it.key, it.value, now) }
        fun gone(list: List<SyncItem>) = list.map { SyncItem("", it.kind, it.key, JsonNull, now, deleted = true) }
        if (remaining.size >= 2) {
            return ownCopies(profileId) + gone(peeks.filter { it.key == peekKey(show.key, profileId) }) +
                SyncItem("", "together", show.key, show.copy(profiles = remaining).value(), now)
        }
        return ownCopies(profileId) + remaining.flatMap(::ownCopies) + gone(shared) + gone(peeks) +
            SyncItem("", "together", show.key, JsonNull, now, deleted = true)
    }

    /** [list] with each shared title ([shared]) once, at its first place; the rest as they are. */
    fun <T> once(list: List<T>, item: (T) -> VodItem, shared: (T) -> Boolean): List<T> {
        val seen = HashSet<Pair<Any, String>>()
        return list.filter { t -> !shared(t) || item(t).let { seen.add(it.kind to it.id) } }
    }

    fun start(show: SharedShow, profileId: String): Start {
        val others = show.others(profileId)
        return if (show.askAlone && others.isNotEmpty()) Start.Ask(others) else Start.Together
    }

    /** "Anna", "Anna and Ben", "Anna, Ben and Cleo". */
    fun names(list: List<String>): String = when (list.size) {
        0 -> ""
        1 -> list[0]
        else -> list.dropLast(1).joinToString(", ") + " and " + list.last()
    }

    /**
     * The line under a shared title's card: who it is watched with, where it is ([where]), and a
     * peek taken since the shared place last moved ([placeAt]).
     */
    fun cardLine(others: List<String>, where: String?, peek: Pair<String, Peek>?, placeAt: Long?): String? {
        val peeked = peek?.takeIf { (_, p) -> placeAt == null || p.at > placeAt }?.let { (name, p) ->
            if (p.season != null && p.episode != null) "$name peeked at S${p.season} E${p.episode}" else "$name peeked ahead"
        }
        return listOfNotNull(
            others.takeIf { it.isNotEmpty() }?.let { "With ${names(it)}" },
            where,
            peeked,
        ).joinToString(" · ").ifEmpty { null }
    }

    fun askTitle(show: SharedShow): String = "Watch ${show.title} together?"

    fun askText(waitFor: List<String>): String =
        if (waitFor.isEmpty()) "You watch this together. A peek leaves the shared place where it is."
        else "You watch this with ${names(waitFor)}. A peek leaves the shared place where it is."

    fun waitLabel(waitFor: List<String>): String = if (waitFor.isEmpty()) "Wait" else "Wait for ${names(waitFor)}"
}
