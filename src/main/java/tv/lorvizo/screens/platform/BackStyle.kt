package tv.lorvizo.screens.platform

/** Which gesture means "back". */
enum class BackStyle {
    /**
     * A form has one of these, reported through AppPlatform.back.
     */
    Keys,
    EdgeSwipe,
    System,
}
