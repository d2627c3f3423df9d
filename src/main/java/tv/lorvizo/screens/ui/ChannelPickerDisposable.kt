package tv.lorvizo.screens.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Lowers the open text‑entry count when the channel picker leaves. */
internal fun DisposableEffectScope.releaseTextEntry(): DisposableEffectResult =
    onDispose { TextEntry.open-- }
