package tv.lorvizo.screens.compat

/** The desktop home folder. */
internal fun userHome(): String = System.getProperty("user.home")
