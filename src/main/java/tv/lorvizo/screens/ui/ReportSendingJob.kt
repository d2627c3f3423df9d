package tv.lorvizo.screens.ui

/**
 * Sends one report of [kind] with [summary] through [sendReport].
 */
internal class ReportSendingJob(private val state: AppState, private val kind: String, private val summary: String) {
    /**
     * Suspends until sendReport returns. kind and summary are passed as given.
     */
    suspend fun run() = state.sendReport(kind, summary)
}
