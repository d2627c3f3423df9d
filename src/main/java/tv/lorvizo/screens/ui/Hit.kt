/*
 * Groups a playlist entry with a source channel and a source programme.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme

internal data class Hit(
    val e: PlaylistEntry,
    val c: SourceChannel,
    val p: SourceProgramme,
)
