package tv.lorvizo.screens.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import tv.lorvizo.account.ReportSummary
import tv.lorvizo.account.Share

/** Build + upload the diagnostic report, store the outcome in [sent], then refresh the shares and
 *  sent-reports lists. */
internal suspend fun sendReportAndRefresh(
    app: AppState, sent: MutableState<String>, scope: CoroutineScope,
    shares: MutableState<List<Share>>, reports: MutableState<List<ReportSummary>>,
    reportsNote: MutableState<String>,
) {
    sent.value = sendReport(app)
    // The refresh starts only after sendReport returns and [sent] holds its outcome, so the lists
    // reload after the upload attempt.
    diagnosticsPageRefresh(scope, app, shares, reports, reportsNote)
}
