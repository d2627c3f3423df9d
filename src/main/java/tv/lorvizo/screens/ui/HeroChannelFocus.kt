package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.sports.SportsGame

// Focuses the hero channel; a hero game clears the focus, and a null channel
// keeps the current one.
private class HeroChannelFocus(
    private val heroGame: SportsGame?,
    private val focused: MutableState<HomeFocus?>,
) : (SourceChannel?) -> Unit {
    override fun invoke(ch: SourceChannel?) {
        // On a null channel the current value is written back, leaving focus unchanged.
        focused.value = when {
            // Order matters: a hero game clears focus even when a channel is given.
            heroGame != null -> null
            ch != null -> HomeFocus.Channel(ch)
            else -> focused.value
        }
    }
}
