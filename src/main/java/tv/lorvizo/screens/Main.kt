package tv.lorvizo.screens

import androidx.compose.ui.window.application
import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import tv.lorvizo.account.Crashes
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.LOW_MEMORY_CRASH
import tv.lorvizo.screens.data.Local
import tv.lorvizo.screens.platform.AppFiles
import tv.lorvizo.screens.platform.AppPlatform
import tv.lorvizo.screens.platform.DesktopPlatform
import tv.lorvizo.screens.ui.AppState
import tv.lorvizo.screens.ui.AppWindow

/**
 * What a launch asks for, from its arguments, else from the environment:
 * `--account URL` (else the platform reads LORVIZO_ACCOUNT_URL), `--subtitles URL` (else
 * LORVIZO_SUBTITLES_URL, the subtitles API's base), `--dev`, `--play N` and `--accept-update`.
 */
class Launch(val args: List<String>, env: (String) -> String? = System::getenv) {
    val account: String? = value("--account")
    val subtitles: String? = value("--subtitles") ?: env(SUBTITLES_ENV)?.takeIf { it.isNotBlank() }
    val dev: Boolean = "--dev" in args
    /** The channel number to tune once the playlist is ready. */
    val play: Int? = value("--play")?.toIntOrNull()
    val acceptUpdate: Boolean = "--accept-update" in args

    /** The word after [name], or what follows `name=`. */
    private fun value(name: String): String? =
        args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
            ?: args.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    companion object {
        const val SUBTITLES_ENV = "LORVIZO_SUBTITLES_URL"
    }
}

/**
 * The program's state as a launch builds it: the event log and this device's store in their
 * folders, one engine of [platform], and the addresses the launch asks for. Build it on the
 * thread [scope] runs on, so nothing it starts runs before it is whole.
 */
fun openApp(
    launch: Launch,
    scope: CoroutineScope,
    platform: AppPlatform = DesktopPlatform(),
    support: File = AppFiles.support,
    logs: File = AppFiles.logs,
): AppState {
    val log = EventLog(logs)
    val app = AppState(
        platform, scope, log, platform.newEngine(), Local(support),
        given = null, dev = launch.dev, apiBase = launch.account, launchArgs = launch.args,
    )
    app.subtitlesBase = launch.subtitles
    app.acceptUpdates = launch.acceptUpdate
    return app
}

/** Anything thrown and not caught is noted and kept as the last crash, for its dialog. */
fun catchCrashes(app: AppState) {
    Thread.setDefaultUncaughtExceptionHandler { thread, e ->
        val message = if (e is OutOfMemoryError) LOW_MEMORY_CRASH else e.toString()
        app.log.add("crash on ${thread.name}: $message")
        val crash = Crashes.Crash(message, e.stackTraceToString(), thread.name)
        SwingUtilities.invokeLater { app.lastCrash = crash }
    }
}

fun main(args: Array<String>) {
    val launch = Launch(args.toList())
    // State is snapshot state read by the window: the app's work runs on the window's thread.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val app = runBlocking(Dispatchers.Main) { openApp(launch, scope) }
    catchCrashes(app)
    application { AppWindow(app, launch.play) }
}
