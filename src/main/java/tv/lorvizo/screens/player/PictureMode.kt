package tv.lorvizo.screens.player

import tv.lorvizo.words.W

/** How the picture fills the screen. */
enum class PictureMode {
    /** The whole picture, uncropped. */
    Fit,

    /** Cover the screen, cropping what doesn't fit. */
    Fill,
    Zoom,
    Wide,
    Square;

    val label: String
        get() = when (this) {
            Fit -> W.player.pictureFit
            Fill -> W.player.pictureFill
            Zoom -> W.player.pictureZoom
            // Wide and Square are labelled by their aspect ratio instead of a W.player word.
            Wide -> "16:9"
            Square -> "4:3"
        }
}
