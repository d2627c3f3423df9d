package tv.lorvizo.words

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * Every text the screens show, in one language, by section. Functions take what the text names
 * (a name, a count, a time already formatted) and choose the form that fits it.
 */
class Words(
    /** The language tag, e.g. "en". */
    val tag: String,
    /** Whether the language reads right to left: arrow keys swap and gradients mirror. */
    val rightToLeft: Boolean = false,
) {
    val common = CommonWords()
    val app = AppWords()
    val account = AccountWords()
    val controls = ControlsWords()
    val home = HomeWords()
    val library = LibraryWords()
    val live = LiveWords()
    val player = PlayerWords()
    val playlists = PlaylistsWords()
    val settings = SettingsWords()
    val vod = VodWords()
    val kids = KidsWords()
    val nav = NavWords()
    val sports = SportsWords()
    val action = ActionWords()
    val feeds = FeedsWords()
    val ep = EpWords()
    val playlist = PlaylistWords()
    val profile = ProfileWords()
    val adult = AdultWords()
    val help = FamilyHelpWords()
    val window = WindowWords()
    val dialogs = DialogWords()
}

/** The languages written so far, by tag. */
private val languages = mapOf("en" to Words("en"))

private var current by mutableStateOf(languages.getValue("en"))

/** The words of the current language; screens that read it follow a change of language. */
val w: Words get() = current

/** The same current words, under the name the toasts, menus and PIN prompts use. */
@get:JvmName("getUpperW")
val W: Words get() = current

/**
 * Switches to the language of [tag] (the language setting; empty means the device's language).
 * A language not written yet falls back to English.
 */
fun useLanguage(tag: String) {
    val language = tag.ifEmpty { Locale.getDefault().language }.substringBefore('-').lowercase()
    current = languages[language] ?: languages.getValue("en")
}

/** The locale of the words, for numbers, dates and language names. */
fun Words.getLocale(): Locale = Locale.forLanguageTag(tag)

/** "1 minute", "5 minutes". */
internal fun counted(n: Long, one: String, many: String) = "$n ${if (n == 1L) one else many}"
