/*
 * Wraps signInNext as a no-argument callback that passes it the code, note and step states it
 * holds.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState

internal class SignInNextAction(
    private val code: MutableState<String>,
    private val note: MutableState<String>,
    private val step: MutableState<String>,
) : () -> Unit {
    override fun invoke() = signInNext(code, note, step)
}
