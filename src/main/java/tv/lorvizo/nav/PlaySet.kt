package tv.lorvizo.nav

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * A list of results played from a page ([menu]): the one playing ([current], at [index]) can be
 * stepped through, the picture plays small on the page (a preview) or fills the screen, and Back
 * from a filled picture returns to the preview it came from, or to the page. The pages' grids keep
 * where they were scrolled to ([keepPlace]), and are told to catch up ([placed]) when the
 * picture gives the page back.
 */
class PlaySet<P, K> {
    enum class Stage { Preview, Full }

    /** What Back over a filled picture does: nothing of the set's, back to the preview, or back to the page (the set ends). */
    enum class Back { None, ToPreview, ToPage }

    var menu: P? = null
        private set
    var index: Int = 0
        private set
    private var keys: List<K> = emptyList()
    private var stage = Stage.Preview
    private var previewed = false
    private var adult = false

    private val places = ConcurrentHashMap<String, GridPlace>()
    private val echo = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /** The place names whose grids should catch up to their kept place. */
    val placed: Flow<String> = echo

    val current: K? get() = if (menu == null) null else keys.getOrNull(index)

    /**
     * Plays [keys] at [index] from [page]: as a preview when the page has [previews] and no [fill]
     * was asked for, filling the screen otherwise. [adult] results never play on once left.
     */
    fun play(page: P, keys: List<K>, index: Int, previews: Boolean, fill: Boolean, adult: Boolean): Stage {
        menu = page
        this.keys = keys
        this.index = index.coerceIn(0, (keys.size - 1).coerceAtLeast(0))
        this.adult = adult
        previewed = previews && !fill
        stage = if (previewed) Stage.Preview else Stage.Full
        return stage
    }

    /** Steps [delta] results on; null (and nothing moves) past either end or without a set. */
    fun step(delta: Int): K? {
        if (menu == null) return null
        val next = index + delta
        if (next !in keys.indices) return null
        index = next
        return current
    }

    /** The picture fills the screen. */
    fun full() {
        if (menu != null) stage = Stage.Full
    }

    /**
     * Leaving for page [to]: back on the set's own page nothing changes; elsewhere the set ends, and
     * the answer says whether playback stops with it (a preview, or adult results).
     */
    fun leave(to: P): Boolean {
        if (menu == null || to == menu) return false
        val stops = adult || stage == Stage.Preview
        clear()
        return stops
    }

    fun clear() {
        menu = null
        keys = emptyList()
        index = 0
        stage = Stage.Preview
        previewed = false
        adult = false
    }

    fun back(): Back {
        if (menu == null) return Back.None
        val to = if (stage == Stage.Full && previewed) Back.ToPreview else Back.ToPage
        stage = Stage.Preview
        places.keys.forEach { echo.tryEmit(it) }
        return to
    }

    fun keepPlace(place: String, at: GridPlace) {
        places[place] = at
    }

    fun placeOf(place: String): GridPlace? = places[place]
}
