/*
 * Holds scroll states and chosen season ids in maps keyed by strings, so a screen asking again
 * with the same key gets its earlier state back. Scroll states are made on first request; seasons
 * are only set explicitly.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState

/** Remembers scroll positions and chosen seasons by key. */
internal class Places {
    private val lists = HashMap<String, LazyListState>()
    private val grids = HashMap<String, LazyGridState>()
    private val scrolls = HashMap<String, ScrollState>()
    private val seasons = HashMap<String, String>()

    /**
     * getOrPut hands back the same stored state for a key on every call.
     */
    fun list(key: String) = lists.getOrPut(key) { LazyListState() }
    fun grid(key: String) = grids.getOrPut(key) { LazyGridState() }
    fun scroll(key: String) = scrolls.getOrPut(key) { ScrollState(0) }

    /**
     * Null when no season was stored for this item.
     */
    fun season(itemId: String) = seasons[itemId]
    fun season(itemId: String, seasonId: String) {
        seasons[itemId] = seasonId
    }

    /** Drops scroll states whose keys fail [keep]; chosen seasons stay. */
    fun forget(keep: (String) -> Boolean) {
        // retainAll on the key view removes the map entries themselves.
        lists.keys.retainAll(keep)
        grids.keys.retainAll(keep)
        scrolls.keys.retainAll(keep)
    }

    /** Drops every remembered place. */
    fun clear() {
        lists.clear()
        grids.clear()
        scrolls.clear()
        seasons.clear()
    }
}
