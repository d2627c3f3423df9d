package tv.lorvizo.screens.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.player.LiveSession
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.words.w

/** The open screens and which one makes sound. Compose‑observable. */
class MultiView(first: Screen) {

    /** One screen: its live session and the player showing it. */
    class Screen(
        val session: LiveSession,
        val player: VideoEngine,
        val own: Boolean,
        val slot: Int = 0,
        /** The catalog the channel came from. */
        var sourceCatalog: Catalog? = null,
    )

    /**
     * The list starts with the first screen, so index 0 is valid from creation; sound, focused and
     * big all start at 0 and so point at it.
     */
    val screens = mutableStateListOf(first)

    /** Which screen makes sound. */
    var sound by mutableIntStateOf(0)

    /** Which screen has focus. */
    var focused by mutableIntStateOf(0)

    /** The screen whose per‑screen menu is open, if any. */
    var menuFor: Int? by mutableStateOf<Int?>(null)

    /** Which screen is big in Picture‑in‑picture / Big‑and‑small. */
    var big by mutableIntStateOf(0)

    /** How several screens are arranged. */
    var layout by mutableStateOf(Layout.BigAndSmall)

    /** Where the small screen sits in Picture‑in‑picture. */
    var corner by mutableStateOf(Alignment.BottomEnd)

    /** Which screen the channel picker is choosing a channel for; ‑1 when none. */
    var choosing by mutableIntStateOf(-1)

    enum class Layout {
        BigAndSmall, Grid, Corner;

        /**
         * A getter rather than a stored value, so the label is looked up in w on every read and
         * follows any change made to it.
         */
        val label
            get() = when (this) {
                BigAndSmall -> w.live.layoutBigAndSmall
                Grid -> w.live.layoutSideBySide
                Corner -> w.common.pictureInPicture
            }
    }

    companion object { const val MAX = 4 }
}
