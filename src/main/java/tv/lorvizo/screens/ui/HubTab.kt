package tv.lorvizo.screens.ui

/**
 * The hub's content tabs — Channels first.
 */
enum class HubTab {
    /**
     * Channels has ordinal 0, and reordering entries shifts every ordinal.
     */
    Channels,
    Movies,
    Series,
}
