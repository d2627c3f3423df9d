package tv.lorvizo.screens.data

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Pane widths, picture sizes and window limits shared by the screens.
 */
object Room {
    /** The widths a browse room starts its panes at. */
    const val LIVE_GROUPS = 210f
    const val LIVE_CHANNELS = 330f
    const val VOD_GROUPS = 250f
    const val GUIDE_MINUTE = 4.5f
    const val GUIDE_CHANNELS = 200f

    /** The least and most each pane's width is clamped to. */
    const val GROUPS_LEAST = 150f
    const val GROUPS_MOST = 420f
    const val CHANNELS_LEAST = 240f
    const val CHANNELS_MOST = 620f
    const val GUIDE_CHANNELS_LEAST = 120f
    const val GUIDE_CHANNELS_MOST = 380f

    const val SHUT_AT = 110f

    const val STRIP = 30f

    /** The least width a picture gets, room permitting. */
    const val PICTURE_LEAST = 240f

    /** The width that must be left beside the picture for the panes to sit next to it. */
    const val BESIDE = 300f

    const val PAGE_LEAST = 360f

    /** The range the guide's minute width is clamped to. */
    const val MINUTE_LEAST = 2f
    const val MINUTE_MOST = 12f

    /** How much one zoom step scales the guide. */
    const val ZOOM_STEP = 1.25f

    /** The smallest size [place] gives a saved window. */
    const val WINDOW_LEAST_W = 320f
    const val WINDOW_LEAST_H = 180f

    /** The band height used when no picture width is asked for. */
    const val BAND_DEFAULT = 150f

    /** The least height left below a band picture. */
    const val BAND_PAGE_LEAST = 240f
    const val BAND_TEXT_LEAST = 240f

    /** Each pane's width clamped to its own least and most. */
    fun liveGroups(w: Float): Float = w.coerceIn(GROUPS_LEAST, GROUPS_MOST)
    fun liveChannels(w: Float): Float = w.coerceIn(CHANNELS_LEAST, CHANNELS_MOST)
    fun vodGroups(w: Float): Float = w.coerceIn(GROUPS_LEAST, GROUPS_MOST)
    fun guideChannels(w: Float): Float = w.coerceIn(GUIDE_CHANNELS_LEAST, GUIDE_CHANNELS_MOST)

    /** The least a picture beside the panes gets. */
    fun picture(w: Float): Float = w.coerceAtLeast(PICTURE_LEAST)

    /** The guide's minute clamped to its range, or the default when it is not a number. */
    fun guideMinute(m: Float): Float =
        if (m.isNaN()) GUIDE_MINUTE else m.coerceIn(MINUTE_LEAST, MINUTE_MOST)

    /**
     * The guide's minute [steps] zoom steps away from [minute], rounded to two places and
     * clamped to its range.
     */
    fun zoom(minute: Float, steps: Int): Float =
        guideMinute((minute * ZOOM_STEP.pow(steps) * 100).roundToInt() / 100f)

    /**
     * The widths panes get when only part of what they want will fit: each loses from the
     * right first, never below its own floor, and the left keeps its width while the right
     * gives way.
     */
    fun fit(room: Float, wanted: List<Float>, least: List<Float>): List<Float> {
        // Working on a copy leaves the caller's list untouched. least must be at least as long as
        // wanted.
        val out = wanted.toMutableList()
        // For room 500, wanted [210, 330] and least [150, 240], over is 40 and the result is [210,
        // 290]. At room 420 the right stops at 240 and the left drops to 180.
        var over = out.sum() - room
        for (i in out.indices.reversed()) {
            if (over <= 0f) break
            // A pane already under its floor gives nothing. If every pane reaches its floor, the
            // sum can still exceed room.
            val cut = min(over, (out[i] - least[i]).coerceAtLeast(0f))
            out[i] -= cut
            over -= cut
        }
        return out
    }

    /**
     * The width a whole-height picture gets wanting [wanted], held to 16 by 9 within
     * [width] by [height], and no less than [PICTURE_LEAST] unless the room is smaller.
     */
    fun pictureWidth(wanted: Float?, width: Float, height: Float): Float {
        // This is the widest 16:9 picture that fits. For example, 1000 by 450 gives 800.
        val rise = min(width, height * 16f / 9f).coerceAtLeast(0f)
        // The floor is capped at rise, so the result never leaves the room.
        return (wanted ?: width).coerceAtMost(rise).coerceAtLeast(min(PICTURE_LEAST, rise))
    }

    /**
     * The tallest a picture on a band can be, leaving [PICTURE_LEAST] beside it and
     * [BAND_PAGE_LEAST] below the band.
     */
    fun bandPictureMost(chrome: Float, roomHeight: Float, roomWidth: Float): Float =
        min((roomWidth - PICTURE_LEAST) * 9f / 16f, roomHeight - chrome - BAND_PAGE_LEAST)
            .coerceAtLeast(PICTURE_LEAST * 9f / 16f)

    fun bandPictureHeight(wanted: Float?, chrome: Float, roomHeight: Float, roomWidth: Float): Float {
        // A picture 240 wide at 16:9 is 135 high.
        val floor = PICTURE_LEAST * 9f / 16f
        // A wanted width becomes a height, so 480 gives 270.
        val held = if (wanted == null) BAND_DEFAULT - chrome else wanted * 9f / 16f
        // bandPictureMost never returns below this floor, so coerceIn always gets a valid range.
        return held.coerceIn(floor, bandPictureMost(chrome, roomHeight, roomWidth))
    }

    /** Whether at least [BESIDE] is left beside the picture. */
    fun beside(picture: Float, width: Float): Boolean = width - picture >= BESIDE

    /**
     * A saved window fitted onto the screen it overlaps most, shrunk to that screen but not
     * below the least size, and moved inside it. A window clear of every screen gives null.
     */
    fun place(
        saved: ScreenLayout.Bounds?,
        screens: List<ScreenLayout.Bounds>,
        leastW: Float = WINDOW_LEAST_W,
        leastH: Float = WINDOW_LEAST_H,
    ): ScreenLayout.Bounds? {
        if (saved == null || saved.width <= 0f || saved.height <= 0f) return null
        // An empty screen list gives null.
        val nearest = screens.maxByOrNull { overlap(saved, it) } ?: return null
        if (overlap(saved, nearest) <= 0f) return null
        // The least size gives way to a smaller screen, so w never exceeds the screen and the x
        // and y ranges below are never empty.
        val w = min(saved.width, nearest.width).coerceAtLeast(min(leastW, nearest.width))
        val h = min(saved.height, nearest.height).coerceAtLeast(min(leastH, nearest.height))
        val x = saved.x.coerceIn(nearest.x, nearest.x + nearest.width - w)
        val y = saved.y.coerceIn(nearest.y, nearest.y + nearest.height - h)
        return ScreenLayout.Bounds(x, y, w, h)
    }

    private fun overlap(a: ScreenLayout.Bounds, b: ScreenLayout.Bounds): Float {
        val w = min(a.x + a.width, b.x + b.width) - max(a.x, b.x)
        val h = min(a.y + a.height, b.y + b.height) - max(a.y, b.y)
        // Touching or disjoint rectangles count as no overlap.
        return if (w > 0f && h > 0f) w * h else 0f
    }
}
