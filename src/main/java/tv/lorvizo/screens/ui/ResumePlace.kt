package tv.lorvizo.screens.ui

import tv.lorvizo.screens.data.Library

// Resumes playback at the given library place.
internal class ResumePlace(
    private val app: AppState,
    private val place: Library.Place,
    ) : () -> Unit {
    /**
     * Every call resumes the same place that was given at construction.
     */
    override fun invoke() {
        app.resume(place)
    }
}
