package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.VodItem

/**
 * The item the Home screen currently has in focus. A sealed type, since the
 * three cases carry different payloads.
 */
internal sealed interface HomeFocus {
    data class Reminder(val reminder: Library.Reminder) : HomeFocus
    /**
     * source defaults to null, so a Channel focus can be created without its Catalog.
     */
    data class Channel(val channel: SourceChannel, val source: Catalog? = null) : HomeFocus
    data class Title(val item: VodItem, val subtitle: String?) : HomeFocus
}
