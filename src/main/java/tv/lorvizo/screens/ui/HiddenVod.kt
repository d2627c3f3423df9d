package tv.lorvizo.screens.ui

import tv.lorvizo.source.VodKind

/** A hidden VOD title. */
internal data class HiddenVod(
    val kind: VodKind,
    val id: String,
    val title: String,
    val everyone: Boolean,
    val profile: Boolean,
)
