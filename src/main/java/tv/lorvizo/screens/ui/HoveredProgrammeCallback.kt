/*
 * Stores the hovered live row and programme pair in shared Compose state, dropping updates that
 * arrive while the glide animation is running.
 */
package tv.lorvizo.screens.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import tv.lorvizo.source.SourceProgramme

/**
 * As a function type, an instance can replace a lambda that takes the pair.
 */
private class HoveredProgrammeCallback(
    private val glide: Animatable<Float, AnimationVector1D>,
    private val hoveredProgramme: MutableState<Pair<AppState.LiveRow, SourceProgramme>?>
) : (Pair<AppState.LiveRow, SourceProgramme>) -> Unit {
    override fun invoke(it: Pair<AppState.LiveRow, SourceProgramme>) {
        // Ignore hover changes while the glide animation runs
        if (!glide.isRunning) hoveredProgramme.value = it
    }
}
