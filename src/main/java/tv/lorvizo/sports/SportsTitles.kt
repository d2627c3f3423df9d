package tv.lorvizo.sports

/** Guesses from channel names and programme titles: what might be sport, and what a title says. */
object SportsTitles {
    private val sportyWords = Regex(
        "sport|espn|dazn|bein|arena|golf|tennis|racing|motors|fight|boxing|ufc|football|soccer|" +
            "cricket|rugby|\\bnba\\b|\\bnfl\\b|\\bnhl\\b|\\bmlb\\b|\\bf1\\b|\\bppv\\b",
        RegexOption.IGNORE_CASE,
    )
    private val liveMark = Regex("""^\s*[\[(]?live[\])]?\s*[:\-|]?\s+|\s*[\[(]live[\])]\s*$|\s+[\-|]\s*live\s*$|\s*\(l\)\s*$""", RegexOption.IGNORE_CASE)
    private val replayMark = Regex("""\b(replay|highlights|classics?|re-?run|repeat|rewind|encore|delayed)\b|\(r\)""", RegexOption.IGNORE_CASE)
    private val versus = Regex("""^(.+?)\s+(?:v|vs\.?|versus|@)\s+(.+)$""", RegexOption.IGNORE_CASE)
    /** Event words that mark a sport title on any channel. */
    private val eventWords = Regex("""grand prix|\bgp\b|qualifying|\bpractice\s*\d|\bsprint\b|\brace\b|fight night|\bufc\s*\d+|\bround\s+\d+\b|\bmatchday\b""", RegexOption.IGNORE_CASE)

    /** The channel (by its name or its group's) looks like a sports channel. */
    fun sportyChannel(name: String?, group: String?): Boolean =
        listOfNotNull(name, group).any { sportyWords.containsMatchIn(it) }

    /**
     * A guide programme might be a sports event: a "A v B" title or a sports category anywhere; on
     * a sports channel also a live mark, a sport's name or an event word in the title.
     */
    fun mightBe(title: String, category: String?, sporty: Boolean): Boolean {
        val t = parse(title)
        if (t.sides.size == 2) return true
        if (category != null && (category.contains("sport", ignoreCase = true) || Sport.guess(category) != null)) return true
        if (Sport.guess(title) in setOf(Sport.Motorsport, Sport.Combat) && eventWords.containsMatchIn(title)) return true
        return sporty && (t.live || Sport.guess(title) != null || eventWords.containsMatchIn(title))
    }

    /** What a programme title says: the title without marks, the sides, a league prefix, live and replay marks. */
    internal data class Title(
        val text: String,
        val sides: List<String>,
        val league: String?,
        val live: Boolean,
        val replay: Boolean,
        /** An event rather than a magazine: sides, a live mark or an event word. */
        val event: Boolean,
    )

    internal fun parse(title: String): Title {
        val live = liveMark.containsMatchIn(title)
        val replay = replayMark.containsMatchIn(title)
        var text = title.replace(liveMark, " ").replace(Regex("""\s*\(r\)\s*""", RegexOption.IGNORE_CASE), " ").trim()
        var league: String? = null
        // "League: A v B" — the prefix names the competition.
        val colon = text.indexOf(": ")
        if (colon > 0 && versus.matches(text.substring(colon + 2).trim())) {
            league = text.substring(0, colon).trim()
            text = text.substring(colon + 2).trim()
        }
        val sides = versus.matchEntire(text)?.let { m ->
            val a = m.groupValues[1].trim()
            // The second side ends before a trailing " - Round 3" or "(Premier League)".
            val b = m.groupValues[2].replace(Regex("""\s+[-–|]\s+.*$|\s*\([^)]*\)\s*$"""), "").trim()
            listOf(a, b).takeIf { it.all { s -> s.isNotEmpty() && s.length <= 48 } }
        }.orEmpty()
        return Title(text, sides, league, live, replay, sides.size == 2 || live || eventWords.containsMatchIn(text))
    }
}
