package tv.lorvizo.screens.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.lorvizo.account.PendingCheck
import tv.lorvizo.screens.data.Account
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.EventLog

// The app's shared state: the catalogs and the account they report to.
class AppState(
    private val account: Account
) {
    private val log = EventLog()

    companion object

    // MARK: Catalogs — the playlists on the Mac

    /** Answers a portal check with a guide report built from the Mac's own
     *  catalogs; a check against a playlist that isn't loaded fails instead
     *  of pretending. */
    private suspend fun answerGuideReport(pending: PendingCheck) {
        // A failure to mark the report as started is ignored; the report is still built.
        runCatching { account.startedGuideReport(pending.id) }
        // A null playlistId, a missing catalog and a catalog not yet Ready are all treated as "not
        // loaded".
        val c = pending.playlistId?.let { catalogs[it] }?.takeIf {
            it.state.value is Catalog.State.Ready
        }
        if (c == null) {
            runCatching {
                account.guideReportFailed(
                    pending.id,
                    "That playlist isn't loaded on this Mac. Switch it on, " +
                        "or ask another screen."
                )
            }
            return
        }
        // fresh = true is always passed here. If the build throws, its message goes to the portal
        // and nothing is sent.
        val report = runCatching { guideReport(c, fresh = true) }.getOrElse {
            log.add("guide report: ${it.message}")
            runCatching {
                account.guideReportFailed(
                    pending.id,
                    it.message ?: "The guides couldn't be read."
                )
            }
            return
        }
        // A send failure is only logged and never rethrown, so the caller never sees it.
        runCatching {
            // The report text is built off the main thread.
            account.sendGuideReport(
                pending.id,
                withContext(Dispatchers.Default) { guideReportText(report) }
            )
        }.onSuccess {
            log.add("guide report: sent to the portal")
        }.onFailure {
            log.add("guide report: couldn't send: ${it.message}")
        }
    }

}
