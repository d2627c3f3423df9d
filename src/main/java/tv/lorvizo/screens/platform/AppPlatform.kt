package tv.lorvizo.screens.platform

import java.io.File
import tv.lorvizo.screens.data.EventLog
import tv.lorvizo.screens.data.Prefs
import tv.lorvizo.screens.player.VideoEngine

/**
 * The platform seam: one implementation per deployable form.
 */
interface AppPlatform {
    /**
     * Version and identity facts for this form; the update channel uses DeviceInfo.release.
     */
    val device: DeviceInfo
    /**
     * One of Pointer, Touch or Remote; a form reports exactly one.
     */
    val input: InputStyle

    /** The form's preferred back gesture. */
    val back: BackStyle

    /** Open the account service for [asked] and name what opened. */
    fun accountService(asked: String?, log: EventLog): String

    /** A fresh engine for the form's surface. */
    fun newEngine(): VideoEngine

    /** The player engine's self-reported version. */
    fun engineVersion(): String

    /** Keep the screen awake while [playing]. */
    fun keepAwake(playing: Boolean)

    /**
     * This form's update channel. [base] is the channel's base URL, [prefs]
     * the form's settings store, [signedIn] reports whether an account is
     * signed in, and [args] are the form's launch arguments.
     */
    fun updates(
        base: String, dir: File, prefs: Prefs, log: EventLog,
        signedIn: () -> Boolean, args: List<String>,
    ): AppUpdates

    /** Window commands for the settings panel. */
    val window: WindowActions

    val reduceMotion: Boolean

}
