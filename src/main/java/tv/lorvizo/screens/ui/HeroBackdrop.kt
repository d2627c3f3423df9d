package tv.lorvizo.screens.ui

/** The picture behind a title's hero block. */
object HeroBackdrop {
    /** How the hero draws its panel. */
    sealed interface Panel {
        /** A wide picture at [url], [aspect] high for each unit of width. */
        data class Wide(val url: String, val aspect: Float) : Panel

        /** The title's own backdrop. */
        data object Backdrop : Panel
    }
}
