package tv.lorvizo.lineup

import androidx.compose.ui.unit.Dp
import java.text.Normalizer
import tv.lorvizo.words.AdultWords

/** The adult hub's page: its name, headings, folded rows, search and poster captions. */
object AdultHub {
    /** The hub's name: the viewer's, else [default]. */
    fun name(stored: String, default: String): String = stored.trim().ifEmpty { default }

    /** A name as typed, tidied: single spaces, at most 32 characters. */
    fun cleanName(s: String): String = s.trim().replace(Regex("""\s+"""), " ").take(32).trim()

    fun asksPin(hasPin: Boolean, unlocked: Boolean): Boolean = hasPin && !unlocked

    /** A row's heading, led by its playlist's name when the hub gathers several playlists. */
    fun heading(playlist: String, title: String, count: Int): String = if (count > 1) "$playlist · $title" else title

    /** The heading of a playlist's row of flagged titles from ordinary groups. */
    fun flaggedHeading(playlist: String, label: String, count: Int): String = heading(playlist, label, count)

    /** Whether [text] holds every word of [query], whatever the case and accents; a blank query matches. */
    fun matches(text: String, query: String): Boolean {
        val hay = plain(text)
        return plain(query).split(' ').filter { it.isNotEmpty() }.all { it in hay }
    }

    private fun plain(s: String) =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("""\p{M}+"""), "").lowercase()

    /** How many tiles [tile] wide fit in [width] with [gap] between them; at least one. */
    fun columns(width: Float, tile: Float, gap: Float): Int =
        if (tile + gap <= 0f) 1 else ((width + gap) / (tile + gap)).toInt().coerceAtLeast(1)

    fun columns(width: Float, tile: Dp, gap: Float): Int = columns(width, tile.value, gap)

    /** The headings of the rows the viewer folded away, from the stored preference. */
    fun shutRows(stored: String): Set<String> = stored.split('\n').filter { it.isNotBlank() }.toSet()

    /** The preference with [heading] folded or opened again. */
    fun toggled(stored: String, heading: String): String {
        val shut = shutRows(stored)
        return (if (heading in shut) shut - heading else shut + heading).joinToString("\n")
    }

    /** A poster worth loading: a web address that is not a stand-in picture. */
    fun usablePoster(url: String?): String? {
        val u = url?.trim().orEmpty()
        if (!u.startsWith("http://") && !u.startsWith("https://")) return null
        val file = u.substringBefore('?').substringAfterLast('/').lowercase()
        return u.takeUnless { listOf("no_image", "noimage", "no-image", "placeholder", "default").any { it in file } }
    }

    /** The running time under a poster, in [words]: [code] is the minutes. */
    fun label(words: AdultWords, code: Int): String = words.minutes(code)

    /** "2019 · 95 min · from": what is known, [labelFor] giving the running time. */
    fun descriptor(year: Int?, minutes: Int?, from: String, labelFor: (Int) -> String): String = listOfNotNull(
        year?.takeIf { it > 0 }?.toString(),
        minutes?.takeIf { it > 0 }?.let(labelFor),
        from.takeIf { it.isNotBlank() },
    ).joinToString(" · ")
}

/** Searching the hub: which kinds of results show. */
object HubSearch {
    enum class Kind { Live, Films, Series }

    /** The kinds shown: not switched [off], and, while searching ([counts] given), with results. */
    fun lit(counts: Map<Kind, Int>, off: Set<Kind>): Set<Kind> =
        Kind.entries.filter { it !in off && (counts.isEmpty() || (counts[it] ?: 0) > 0) }.toSet()

    /** [off] with [k] switched; the last kind shown is never switched off. */
    fun toggle(k: Kind, counts: Map<Kind, Int>, off: Set<Kind>): Set<Kind> = when {
        k in off -> off - k
        lit(counts, off + k).isEmpty() -> off
        else -> off + k
    }

    /** Whether the episode search still has series to read. */
    fun episodesLeft(done: Int, total: Int): Boolean = done < total

    /** The items of [list] whose [title] matches [query]; none for a blank query. */
    fun <T> episodeHits(list: List<T>, query: String, title: (T) -> String): List<T> =
        if (query.isBlank()) emptyList() else list.filter { AdultHub.matches(title(it), query) }
}
