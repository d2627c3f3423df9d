package tv.lorvizo

/**
 * Resource paths (under src/main/resources) in the shape of Android's generated R class, so the
 * screens' `painterResource(R.drawable.x)` loads the file on the desktop.
 */
object R {
    object drawable {
        const val ic_chevron = "drawable/ic_chevron.svg"
    }
}
