package tv.lorvizo.sports

import java.util.Locale

/** Country names to flag logos, for national teams and fighters. */
object Countries {
    /** Names that are not a country's English display name, with their flag codes. */
    private val aliases = mapOf(
        "england" to "gb-eng", "scotland" to "gb-sct", "wales" to "gb-wls", "northern ireland" to "gb-nir",
        "usa" to "us", "united states of america" to "us", "uk" to "gb", "great britain" to "gb",
        "korea" to "kr", "south korea" to "kr", "north korea" to "kp", "russia" to "ru",
        "czech republic" to "cz", "ivory coast" to "ci", "holland" to "nl", "turkey" to "tr",
    )

    private val byName: Map<String, String> by lazy {
        Locale.getISOCountries().associateBy { SportsNames.key(Locale("", it).getDisplayCountry(Locale.ENGLISH)) }
            .mapValues { it.value.lowercase() } + aliases.mapKeys { SportsNames.key(it.key) }
    }

    /** The flag logo path ("flags/br.png") of a country or national team, or null if [name] is none. */
    fun flag(name: String): String? = byName[SportsNames.key(name)]?.let { "flags/$it.png" }
}
