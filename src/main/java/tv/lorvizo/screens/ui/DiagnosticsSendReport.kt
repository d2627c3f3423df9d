package tv.lorvizo.screens.ui

import kotlinx.coroutines.CoroutineScope
import tv.lorvizo.account.ReportSummary
import tv.lorvizo.account.Share

/** Build + upload the diagnostic report, hand the outcome to [sent], then refresh the shares and
 *  sent-reports lists. */
internal suspend fun sendDiagnosticsReport(
    app: AppState, sent: (String) -> Unit, scope: CoroutineScope,
    shares: (List<Share>) -> Unit, reports: (List<ReportSummary>) -> Unit,
    reportsNote: (String?) -> Unit,
) {
    sent(app.sendReport())
    // The refresh starts only after sendReport returns and [sent] holds its outcome, so the lists
    // reload after the upload attempt.
    refresh(scope, app, shares, reports, reportsNote)
}
