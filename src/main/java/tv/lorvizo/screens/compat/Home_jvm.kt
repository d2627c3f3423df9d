package tv.lorvizo.screens.compat

/** The desktop home folder. */
internal actual fun userHome(): String = System.getProperty("user.home")
