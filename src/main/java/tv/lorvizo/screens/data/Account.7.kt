package tv.lorvizo.screens.data

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import tv.lorvizo.account.AccountApi
import tv.lorvizo.account.AccountException
import tv.lorvizo.account.Art
import tv.lorvizo.account.IntroTimes
import tv.lorvizo.account.PopularTitles
import tv.lorvizo.player.SkipIntro
import tv.lorvizo.ratings.TitleLookup
import tv.lorvizo.ratings.TitleMatch
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.tmdb.Person
import tv.lorvizo.words.w

// This file shows part 7 of 11 of the class Account. This part holds the lookups
// that fetch artwork, intro times, titles, people and popular titles, caching each
// result and logging failures.
//
// Members used here, declared in other parts:
//   val signedIn: Boolean
//   fun need(): AccountApi
class Account(private val log: EventLog, private val api: AccountApi) {

    private val art = ConcurrentHashMap<String, Art>()
    suspend fun art(item: VodItem): Art? {
        // Signed out, the cache is skipped and null is returned.
        if (!signedIn) return null
        val type = when (item.kind) {
            VodKind.Movie -> "movie"
            VodKind.Series -> "tv"
            else -> return null
        }
        // Ask with the cleaned title and year; the cache key keeps the raw title.
        val hint = TitleLookup.of(item.title, item.year)
        val year = hint.year
        val name = hint.title
        val tag = w.tag
        // The key includes w.tag, so each tag value gets its own entry. It uses the raw title,
        // while the request uses the cleaned one.
        val key = "$tag|" + TitleMatch.key(type, item.title, year, item.tmdbId)

        // Concurrent misses may each fetch, and the last write stays.
        art[key]?.let { return it }
        return try {
            need().art(type, name, year, item.tmdbId, tag).also { art[key] = it }
        } catch (e: Exception) {
            // Rethrowing cancellation keeps a cancelled coroutine from being logged and turned
            // into a null result.
            if (e is CancellationException) throw e
            log.add("artwork: ${item.title}: ${e.message}")
            null
        }
    }

    private val intros = ConcurrentHashMap<String, IntroTimes>()

    /**
     * The intro to skip, or null when [SkipIntro] finds the item not worth
     * asking about, when no intro is known, or when the lookup fails.
     */
    suspend fun intro(item: VodItem, season: Int?, episode: Int?): IntroTimes? {
        if (!signedIn) return null
        val ask = SkipIntro.ask(item.kind, season, episode) ?: return null
        val (type, se) = ask

        // A year written in the title wins over item.year.
        val year = TitleMatch.yearIn(item.title) ?: item.year
        // Season and episode are part of the key, so each episode is cached separately. Without
        // them both read "null".
        val key = "${TitleMatch.key(type, item.title, year, item.tmdbId)}/${se?.first}/${se?.second}"
        // An entry whose endMs is not positive counts as no intro, so a cached 404 marker returns
        // null without asking the service again.
        intros[key]?.let { return it.takeIf { found -> found.endMs > 0 } }
        return try {
            val times = need().intro(
                type = type,
                title = TitleMatch.stripDecoration(item.title),
                year = year,
                tmdbId = item.tmdbId,
                season = se?.first,
                episode = se?.second,
            )
            intros[key] = times

            val label = if (se != null) " S${se.first} E${se.second}" else ""
            // Integer division drops the remainder, so 95500 ms logs as 95 s.
            log.add("intro: ${item.title}$label → ${times.startMs / 1000} s to ${times.endMs / 1000} s")
            times
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // No intro known: cache an empty entry so it isn't asked again.
            if (e is AccountException && e.status == 404) {
                intros[key] = IntroTimes()
                null
            } else {
                log.add("intro: ${item.title}: ${e.message}")
                null
            }
        }
    }

    private val titles = ConcurrentHashMap<String, Art>()
    suspend fun title(item: VodItem): Art? {
        if (!signedIn) return null
        val type = when (item.kind) {
            VodKind.Movie -> "movie"
            VodKind.Series -> "tv"
            else -> return null
        }
        val hint = TitleLookup.of(item.title, item.year)
        val year = hint.year
        val tag = w.tag
        val key = "$tag|" + TitleMatch.key(type, item.title, year, item.tmdbId)
        titles[key]?.let { return it }
        return try {
            need().title(type, hint.title, year, item.tmdbId, tag).also {
                titles[key] = it
                // The artwork cache gets the same result with both lists emptied.
                art[key] = it.copy(
                    genres = emptyList(),
                    studios = emptyList(),
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // Unknown to the service: cache an empty entry.
            if (e is AccountException && e.status == 404) {
                // A 404 gives callers a non-null empty Art, unlike art(), and it is cached so the
                // title is not asked about again.
                Art().also { titles[key] = it }
            } else {
                log.add("title: ${item.title}: ${e.message}")
                null
            }
        }
    }

    private val people = ConcurrentHashMap<Int, Person>()
    suspend fun person(id: Int): Person? {
        if (!signedIn) return null
        people[id]?.let { return it }
        return try {
            need().person(id).also { people[id] = it }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            log.add("person $id: ${e.message}")
            null
        }
    }

    /**
     * Not cached, so each call asks the service.
     */
    suspend fun popular(kind: String): PopularTitles? {
        if (!signedIn) return null
        return try {
            need().popular(kind)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            log.add("popular $kind: ${e.message}")
            null
        }
    }

}
