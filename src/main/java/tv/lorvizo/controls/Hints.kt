package tv.lorvizo.controls

import tv.lorvizo.words.w

/** What a press ([ok]) and a hold or right-click ([hold]) do on the thing under focus. */
data class Hint(val ok: String?, val hold: String? = null)

/** The hints of the common kinds of rows and cards. */
object Hints {
    /** A channel: watch it, or go full screen on the one already playing. */
    fun channel(playing: Boolean = false, menu: Boolean = true) =
        Hint(if (playing) "Full screen" else w.controls.watch, w.controls.more.takeIf { menu })

    /** A row of the Home editor, shown or not. */
    fun editHome(on: Boolean) = Hint(if (on) "Hide" else "Show", "Move")

    /** An episode: resume it where it was left, or play it. */
    fun episode(resumable: Boolean) =
        Hint(if (resumable) w.controls.resume else w.controls.play, w.controls.more)

    /** A programme of the guide: watch it while on air, from the start when it can be replayed. */
    fun programme(onAir: Boolean, replayable: Boolean) = Hint(
        when {
            replayable -> "Watch from the start"
            onAir -> w.controls.watch
            else -> "Details"
        },
        w.controls.more,
    )

    /** A reminder: watch once its programme has started, otherwise it can be cancelled. */
    fun reminder(started: Boolean, menu: Boolean) =
        Hint(if (started) w.controls.watch else "Cancel reminder", w.controls.more.takeIf { menu })

    /** A setting: a switch says what it turns to, a choice opens. */
    fun setting(on: Boolean? = null) =
        Hint(if (on == null) w.controls.open else if (on) "Turn off" else "Turn on")

    /** A screen of the multi-view: its sound plays here. */
    fun soundHere() = Hint("Sound here", w.controls.more)
}
