package tv.lorvizo.screens.platform

import tv.lorvizo.screens.compat.userHome
import java.io.File

/**
 * Well-known app directories, laid out under the user's home in the
 * `Library/` convention.
 */
object AppFiles {
    /**
     * Each read calls userHome() again and builds a new File, so no path is cached.
     */
    val home: File get() = File(userHome())
    val support: File get() = File(home, "Library/Application Support/LorviZo")
    val logs: File get() = File(home, "Library/Logs/LorviZo")
}
