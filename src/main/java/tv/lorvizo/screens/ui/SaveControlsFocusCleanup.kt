/*
 * When its DisposableEffect is disposed, sets the app's saveControlsFocus to null.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.DisposableEffectResult

class SaveControlsFocusCleanup(private val app: AppState) : DisposableEffectResult {
    override fun dispose() {
        app.saveControlsFocus = null
    }
}
