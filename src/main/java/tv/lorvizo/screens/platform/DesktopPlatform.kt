package tv.lorvizo.screens.platform

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.InetAddress
import java.net.URI
import kotlin.system.exitProcess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.player.Vlc
import tv.lorvizo.screens.player.VideoEngine
import tv.lorvizo.screens.player.VlcEngine

/**
 * The desktop form: a pointer and keys, libVLC for pictures, the system browser, clipboard and
 * file manager for the window commands. [env] reads the environment (tests give their own).
 */
class DesktopPlatform(private val env: (String) -> String? = System::getenv) : AppPlatform {
    private val os = System.getProperty("os.name").orEmpty()
    private val mac = os.startsWith("Mac")
    private val windows = os.startsWith("Windows")

    override val device: DeviceInfo = Device()
    override val input = InputStyle.Pointer
    override val back = BackStyle.Keys
    override val window = Window()

    /** The asked address, else LORVIZO_ACCOUNT_URL, else the service's own address on this machine. */
    override fun accountService(asked: String?, log: EventLog): String {
        val fromEnv = env(ACCOUNT_ENV)?.takeIf { it.isNotBlank() }
        val base = (asked?.takeIf { it.isNotBlank() } ?: fromEnv ?: DEFAULT_ACCOUNT).trim().trimEnd('/')
        val why = if (!asked.isNullOrBlank()) "asked" else if (fromEnv != null) ACCOUNT_ENV else "default"
        log.add("account service: $base ($why)")
        return base
    }

    override fun newEngine(): VideoEngine = VlcEngine()
    override fun engineVersion(): String = Vlc.version()

    private var awake: Process? = null
    private var windowsAwake = false

    /** While playing, the screen saver and idle sleep are held off, by the means each system offers. */
    override fun keepAwake(playing: Boolean) {
        if (windows) {
            if (playing == windowsAwake) return
            windowsAwake = playing
            val display = WinBase.ES_CONTINUOUS or (if (playing) WinBase.ES_DISPLAY_REQUIRED or WinBase.ES_SYSTEM_REQUIRED else 0)
            runCatching { Kernel32.INSTANCE.SetThreadExecutionState(display) }
            return
        }
        if (playing == (awake?.isAlive == true)) return
        if (!playing) { awake?.destroy(); awake = null; return }
        val holder = if (mac) listOf("caffeinate", "-d", "-i", "-w", ProcessHandle.current().pid().toString())
            else listOf("systemd-inhibit", "--what=idle:sleep", "--who=$PRODUCT", "--why=Playing", "tail", "--pid=" + ProcessHandle.current().pid(), "-f", "/dev/null")
        awake = runCatching { ProcessBuilder(holder).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start() }.getOrNull()
    }

    override fun updates(
        base: String, dir: File, prefs: Prefs, log: EventLog,
        signedIn: () -> Boolean, args: List<String>,
    ): AppUpdates = DesktopUpdates(base, dir, device.release, log::add, prefs::updateChecked, prefs::laterBuild, prefs::laterAt)

    /** The system's "reduce motion" (macOS) or "no animations" (GNOME) setting. */
    override val reduceMotion: Boolean by lazy {
        when {
            mac -> run("defaults", "read", "com.apple.universalaccess", "reduceMotion") == "1"
            windows -> false
            else -> run("gsettings", "get", "org.gnome.desktop.interface", "enable-animations") == "false"
        }
    }

    private inner class Device : DeviceInfo {
        override val appVersion = VERSION
        override val release = VERSION
        override val versionName = VERSION
        override val name: String = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: env("HOSTNAME") ?: env("COMPUTERNAME") ?: "Desktop"
        override val productName = PRODUCT
        override val model: String = (if (mac) run("sysctl", "-n", "hw.model") else null)
            ?: listOf("/sys/devices/virtual/dmi/id/product_name", "/proc/device-tree/model").firstNotNullOfOrNull { path ->
                runCatching { File(path).readText().trim('\u0000', ' ', '\n') }.getOrNull()?.takeIf { it.isNotBlank() }
            } ?: "${System.getProperty("os.arch")} computer"
        override val systemName = os
        override val systemVersion: String = System.getProperty("os.version").orEmpty()

        /** There is no production account service for this form: every address is a test one. */
        override val productionAccount = false

        override fun facts(): JsonObject = buildJsonObject {
            put("app", "$productName $versionName")
            put("model", model)
            put("system", "$systemName $systemVersion")
            put("arch", System.getProperty("os.arch"))
            put("java", System.getProperty("java.version"))
            put("cpus", Runtime.getRuntime().availableProcessors())
            put("memoryMb", Runtime.getRuntime().maxMemory() / (1024 * 1024))
            put("input", input.name)
        }
    }

    /** The window commands; [onQuit] is what the window sets to close itself (by default the process ends). */
    inner class Window : WindowActions {
        var onQuit: () -> Unit = { exitProcess(0) }

        override fun openInBrowser(url: String) {
            val desktop = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
            if (desktop) Desktop.getDesktop().browse(URI(url))
            else start(if (mac) "open" else if (windows) "explorer" else "xdg-open", url)
        }

        override fun copyText(text: String) {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        }

        /** Shows the file selected in its folder where the system can, else opens the folder. */
        override fun revealFile(path: String) {
            val file = File(path)
            when {
                mac -> start("open", "-R", file.path)
                windows -> start("explorer", "/select,${file.path}")
                else -> start("xdg-open", (file.parentFile ?: file).path)
            }
        }

        override fun quit() = onQuit()
    }

    private fun start(vararg command: String) {
        ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    }

    /** A command's trimmed output, or null when it can't be run or fails. */
    private fun run(vararg command: String): String? = runCatching {
        val p = ProcessBuilder(*command).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText().trim()
        out.takeIf { p.waitFor() == 0 }
    }.getOrNull()

    companion object {
        const val ACCOUNT_ENV = "LORVIZO_ACCOUNT_URL"
        /** The service's own address (the placeholder domain the screens' links use); a setting points elsewhere. */
        const val DEFAULT_ACCOUNT = "https://accounts.example"
        const val PRODUCT = "LorviZo"
        /** The build's version from the jar, or the project's while running from classes. */
        val VERSION: String = DesktopPlatform::class.java.`package`?.implementationVersion ?: "0.1.0"
    }
}
