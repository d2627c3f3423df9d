package tv.lorvizo.sports

import java.text.Normalizer

/** Comparison keys for team, league, series and organisation names. */
object SportsNames {
    /** Club-type words that one listing writes and another leaves out. */
    private val filler = setOf("fc", "afc", "cf", "sc", "ac", "cd", "the", "club")

    /**
     * A normalised key: lower case, accents dropped, "&" read as "and", punctuation as spaces,
     * club-type words left out. "Atlético F.C." and "atletico fc" give the same key.
     */
    fun key(name: String): String {
        val plain = Normalizer.normalize(name, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
        val words = plain.lowercase().replace("&", " and ").split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.isNotEmpty() }
        val kept = words.filter { it !in filler }
        return (kept.ifEmpty { words }).joinToString(" ")
    }

    /** Words that make another side of the same club: its second, youth or women's team. */
    private val otherSide = setOf("b", "ii", "w", "women", "reserves", "u18", "u19", "u20", "u21", "u23")

    /**
     * The same team under two spellings: equal keys, or the longer key is the shorter one plus one
     * word ("inter" and "inter milan" match; "arsenal" and "arsenal women" do not).
     */
    fun same(a: String, b: String): Boolean {
        val ka = key(a)
        val kb = key(b)
        if (ka.isEmpty() || kb.isEmpty()) return false
        if (ka == kb) return true
        val (short, long) = if (ka.length <= kb.length) ka to kb else kb to ka
        if (short.length < 4 || !long.startsWith("$short ")) return false
        val extra = long.removePrefix("$short ")
        return ' ' !in extra && extra !in otherSide
    }
}
