package tv.lorvizo.screens.ui

/** The VOD screen's lease, taken through [mediaLease]. */
private fun AppState.vodLease(): Any? = mediaLease()
