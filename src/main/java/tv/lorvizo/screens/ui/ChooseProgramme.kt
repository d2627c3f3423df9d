/*
 * Click callback that selects a programme, first switching to the entry's playlist when it is not
 * the current one, then storing the channel and programme pair.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme

internal class ChooseProgramme(
    private val entry: PlaylistEntry,
    private val app: AppState,
    private val channel: SourceChannel,
    private val programme: SourceProgramme,
) : () -> Unit {
    override fun invoke() {
        if (entry.id != app.current?.id) app.choosePlaylist(entry)
        app.programme = channel to programme
    }
}
