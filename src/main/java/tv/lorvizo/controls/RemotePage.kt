/*
 * Builds the help page of what keys or touches do while watching, as titled sections of key and
 * action lines. full picks the set by device. The keys set reads the viewer's Back and channel-up
 * choices so its lines match what Watching.on does with them, while the touch set is fixed. The
 * words here are written by hand, so any change to the keys in Watching needs the same change
 * here.
 */
package tv.lorvizo.controls

/** The page of what the keys (or touches) do, as [Watching] has them. */
object RemotePage {
    enum class Device { Mac, Touch }

    data class Line(val key: String, val action: String)

    data class Section(val title: String, val lines: List<Line>)

    /** Every section for [device], with Back and channel up as the viewer chose them. */
    fun full(device: Device, back: Watching.BackWhileWatching, channelUpRaises: Boolean): List<Section> =
        when (device) {
            /**
             * Only this page depends on the viewer's choices; the touch page ignores both.
             */
            Device.Mac -> keys(back, channelUpRaises)
            Device.Touch -> touch()
        }

    private fun keys(back: Watching.BackWhileWatching, channelUpRaises: Boolean): List<Section> {
        // Mirrors Back over a live picture at the live point in Watching: ChannelList opens the
        // list, and Back from the list leaves, hence the second Escape.
        val backLive = when (back) {
            Watching.BackWhileWatching.ChannelList -> "Shows the channel list; Escape again leaves the picture"
            Watching.BackWhileWatching.PreviousChannel -> "Goes back to the channel before"
        }
        // Follows browseStep: with channelUpRaises true, up steps +1 to the next number, so Page
        // Up is the higher key; with it false, the default, the two keys swap.
        val (higher, lower) = if (channelUpRaises) "Page Up" to "Page Down" else "Page Down" to "Page Up"
        return listOf(
            Section(
                "Everywhere",
                listOf(
                    Line("Arrow keys", "Move"),
                    Line("Return", "Picks what has focus"),
                    Line("Right-click", "Opens the options of what has focus"),
                    Line("Escape", "Goes back"),
                ),
            ),
            Section(
                "While watching",
                listOf(
                    Line("Return or Space", "Pauses or plays, and shows the controls"),
                    Line("Hold Return", "Opens the options"),
                    Line("Left or J", "Skips back; hold it to skip further"),
                    Line("Right or L", "Skips forward; hold it to skip further"),
                    Line("Hold Escape", "Leaves the picture"),
                    Line("F", "Full screen"),
                ),
            ),
            Section(
                "While watching a channel",
                listOf(
                    Line("Up or Down", "Looks at the channels around without leaving this one"),
                    Line(higher, "The channel numbered next after this one"),
                    Line(lower, "The channel numbered just before this one"),
                    Line("0 to 9", "Goes to a channel by its number"),
                    Line("Backspace", "Goes back to the channel before"),
                    Line("R", "The recent channels"),
                    Line("Escape", backLive),
                ),
            ),
        )
    }

    /**
     * No channel section and no Back line here, whatever the viewer chose.
     */
    private fun touch(): List<Section> = listOf(
        Section(
            "Everywhere",
            listOf(
                Line("Tap", "Picks"),
                Line("Touch and hold", "Opens the options"),
                Line("Swipe", "Scrolls"),
            ),
        ),
        Section(
            "While watching",
            listOf(
                Line("Tap", "Shows the controls"),
                Line("Double-tap a small picture", "Fills the screen"),
                Line("Double-tap left or right", "Skips back or forward"),
                Line("Touch and hold", "Opens the options"),
            ),
        ),
    )
}
