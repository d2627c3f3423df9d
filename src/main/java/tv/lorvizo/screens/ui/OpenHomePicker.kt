/*
 * Invoking it asks the app state to open the home picker.
 */
package tv.lorvizo.screens.ui

class OpenHomePicker(private val app: AppState) : () -> Unit {
    override fun invoke() {
        app.openHomePicker()
    }
}
