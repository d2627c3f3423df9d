package tv.lorvizo.player

import java.util.Locale

/** Which caption track comes on by itself when automatic captions are on. */
object Captions {
    private val CAPTION_WORDS = Regex("""\b(cc|sdh|closed.?captions?|captions?|608|708|hearing)\b""", RegexOption.IGNORE_CASE)

    /**
     * The id of the track to switch on among [tracks] (id, name), or null to leave captions off.
     * With a [language] ("en"), a caption track in that language wins, then any track in it.
     * Without one only a track that says it is captions is taken. The player's "Disable" entry
     * (a negative id) never is.
     */
    fun autoTrack(tracks: List<Pair<Int, String>>, language: String): Int? {
        val usable = tracks.filter { (id, name) -> id >= 0 && !name.equals("disable", ignoreCase = true) }
        fun captions(name: String) = CAPTION_WORDS.containsMatchIn(name)
        if (language.isBlank()) return usable.firstOrNull { captions(it.second) }?.first
        val inLanguage = usable.filter { speaks(it.second, language.trim()) }
        return (inLanguage.firstOrNull { captions(it.second) } ?: inLanguage.firstOrNull())?.first
    }

    /** Whether a track [name] ("English [en]", "eng", "Français") names [language]. */
    private fun speaks(name: String, language: String): Boolean {
        val locale = Locale.forLanguageTag(language)
        val names = buildSet {
            add(language.lowercase())
            runCatching { locale.isO3Language }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { add(it) }
            locale.getDisplayLanguage(Locale.ENGLISH).takeIf { it.isNotEmpty() }?.let { add(it.lowercase()) }
            locale.getDisplayLanguage(locale).takeIf { it.isNotEmpty() }?.let { add(it.lowercase()) }
        }
        val words = name.lowercase().split(Regex("""[^\p{L}\p{N}]+""")).filter { it.isNotEmpty() }
        return words.any { it in names }
    }
}
