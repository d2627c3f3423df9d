/*
 * Builds the diagnostics screen and its two modal panels: cards for getting help, account reports,
 * device details and the recent event log. DiagnosticsPage keeps shares, reports and a reports
 * note in local state. refresh fills that state by loading from the account in a coroutine and
 * handing the results back through setter lambdas, and sending a report gets the same setters.
 * askAi moves AppState.aiHelp from null to Making and then to whatever helpFromAi returns, and
 * AiHelpPanel draws whichever state aiHelp holds, so the page and the panel meet only through that
 * field. FeedbackPanel follows the same pattern with AppState.feedback.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.lorvizo.account.AccountException
import tv.lorvizo.account.Plain
import tv.lorvizo.account.ReportSummary
import tv.lorvizo.account.Share
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.screens.compat.getPath
import tv.lorvizo.screens.compat.userHome
import tv.lorvizo.screens.compat.localEpochDay
import tv.lorvizo.screens.compat.todayEpochDay
import tv.lorvizo.screens.platform.InputStyle
import tv.lorvizo.words.w

/**
 * Draws up to four cards; the reports card is the only conditional one.
 */
@Composable
fun DiagnosticsPage(app: AppState) {
    // This scope belongs to the page, so loads and sends launched into it are cancelled when the
    // page leaves composition.
    val scope = rememberCoroutineScope()
    var shares by remember { mutableStateOf<List<Share>>(emptyList()) }
    var reports by remember { mutableStateOf<List<ReportSummary>>(emptyList()) }
    // Null means the card shows its default note; any other text replaces that note.
    var reportsFlag by remember { mutableStateOf<String?>(null) }
    val signedIn = app.account.signedIn
    val ai = app.aiHelp
    // Load the shares and recent reports on first showing, and again if
    // either changes — signing in or a fresh help request.
    LaunchedEffect(signedIn, ai) {
        // The load is launched into the page scope rather than the effect's own, so a restart of
        // this effect does not cancel a load already running.
        refresh(scope, app, { shares = it }, { reports = it }, { reportsFlag = it })
    }

    SettingsCard(w.playlists.somethingWrong, w.playlists.somethingWrongNote) {
        SettingRow(w.playlists.helpFromYourAi, w.playlists.helpFromYourAiDetailMac) { app.askAi() }

        // Each unexpired share gets a row, with a bare time for today because atToday is false;
        // tapping it reopens the AI panel on that share without making a new link.
        for (share in shares) {
            SettingRow(
                w.playlists.sharedUntil(until(share.expiresAt, false)),
                share.deviceName,
                value = share.code,
            ) { app.aiHelp = AiHelpState.Ready(share) }
        }

        // At most one playlist check panel is open at a time; tapping the same row again sets this
        // back to null and closes it.
        var checkingId by remember { mutableStateOf<String?>(null) }
        for (playlist in app.playlists) {
            SettingRow(w.playlists.checkPlaylist(playlist.name), w.playlists.checkDetailMac) {
                checkingId = if (checkingId == playlist.id) null else playlist.id
            }
            if (checkingId == playlist.id) {
                // Finishing the check closes its panel and opens that playlist in the editor.
                PlaylistCheckPanel(app, playlist) {
                    checkingId = null
                    app.editingPlaylist = playlist.id
                }
            }
        }
    }

    // Reports belong to an account, so the card shows only when signed in.
    if (app.account.signedIn) {
        var sendingReport by remember { mutableStateOf<String?>(null) }
        // False when there is no saved account, no me, or plus is null.
        val plus = app.account.saved?.me?.plus == true
        // The note comes from reportsFlag if set, otherwise from the Plus note, otherwise from the
        // reports-come-with-Plus text.
        SettingsCard(w.playlists.yourReports, reportsFlag ?: if (plus) w.playlists.yourReportsNote else w.playlists.reportsComeWithPlus) {
            SettingRow(w.playlists.sendAReport, sendingReport ?: w.playlists.sendAReportDetailMac) {
                // The first setter puts progress text in this row's detail, and the rest are the
                // same setters refresh uses.
                scope.launch { sendDiagnosticsReport(app, { sendingReport = it }, scope, { shares = it }, { reports = it }, { reportsFlag = it }) }
            }
            // An empty list gets a row that reloads by hand.
            if (reports.isEmpty()) {
                SettingRow(w.playlists.noReports, w.playlists.refresh) { refresh(scope, app, { shares = it }, { reports = it }, { reportsFlag = it }) }
            }
            for (report in reports.take(REPORTS_SHOWN)) {
                val title = reportKind(report.kind)
                // Device and non-blank summary are joined with a middle dot, for example device
                // "Kitchen" with summary "" gives "Kitchen". With neither present, the detail is
                // null and the row shows none.
                val detail = listOfNotNull(report.device, report.summary.takeIf { it.isNotBlank() })
                    .joinToString(" · ")
                    .ifEmpty { null }
                // at is scaled by 1000 before dayAndTime, the same ms / 1000 step until uses.
                SettingRow(title, detail, dayAndTime(report.at / 1000)) {
                    openInBrowser("https://accounts.example/account/reports")
                }
            }
            // With 11 reports, 8 are listed and more is 3, which adds a summary row; with 8 or
            // fewer, more is at most 0 and no row appears.
            val more = reports.size - REPORTS_SHOWN
            if (more > 0) {
                SettingRow(w.playlists.moreReports(more), w.playlists.allReportsAt)
            }
        }
    }

    // Collected as state, so a new recovery recomposes the card.
    val recoveries by app.live.recoveries.collectAsState()

    SettingsCard(w.playlists.thisMac) {
        SettingRow(w.playlists.app, value = "${app.platform.device.productName} ${app.platform.device.versionName}")
        SettingRow(w.playlists.mac, value = app.platform.device.model)
        SettingRow(app.platform.device.systemName, value = app.platform.device.systemVersion)
        // If engineVersion throws, the row shows the missing text instead of failing the page.
        SettingRow("libVLC", value = runCatching { app.platform.engineVersion() }.getOrElse { w.playlists.missing })
        SettingRow(w.common.account, value = app.account.saved?.me?.email ?: w.playlists.notSignedIn)
        val autoFixed = recoveries.size
        val median = if (autoFixed > 0) {
            // Takes the element at index size / 2 after sorting. For [300, 900, 1200, 4000] that
            // is index 2, so 1200 ms becomes "1.2"; an even count picks the upper middle value.
            val middleMs = recoveries.sorted()[autoFixed / 2]
            w.playlists.freezesFixedMedian(autoFixed, ((middleMs.toDouble() / 1000.0).toString()))
        } else {
            // With no recoveries the row simply reads "0".
            autoFixed.toString()
        }
        SettingRow(w.playlists.freezesFixedOnThisMac, value = median)
    }

    // Read once on first composition and kept by remember; only the refresh row reads the file
    // again.
    var events by remember { mutableStateOf(app.log.fromFile(60)) }
    SettingsCard(w.playlists.eventLog, w.playlists.eventLogNoteMac) {
        SettingRow(w.playlists.refreshEvents) { events = app.log.fromFile(60) }
        // The Finder row is left out for touch input. The shown path has the home directory
        // swapped for "~", while the reveal call uses the full path and ignores failures.
        if (LocalInputStyle.current != InputStyle.Touch) {
            val path = getPath(app.log.file).replace(userHome(), "~")
            SettingRow(w.playlists.showEventLogInFinder, path) {
                runCatching { app.platform.window.revealFile(getPath(app.log.file)) }
            }
        }
        for (line in events) {
            Txt(
                line,
                Hq.Type.number,
                Modifier.padding(horizontal = 14.dp, vertical = 2.dp),
                maxLines = 2,
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}

// How many reports the card lists before summing up the rest.
private const val REPORTS_SHOWN = 8

/**
 * Unknown kinds are shown with only the first letter raised, so "overheat" becomes "Overheat".
 */
fun reportKind(kind: String): String = when (kind) {
    "freeze" -> w.playlists.pictureFroze
    "manual" -> w.playlists.sentByYou
    "crash" -> w.playlists.lorvizoClosed
    "stall" -> w.playlists.streamStalled
    "tune_failed" -> w.playlists.channelWouldntOpen
    "restart" -> w.playlists.channelRestarted
    else -> kind.replaceFirstChar { it.uppercase() }
}

// Ask your AI: signed-in Plus accounts send a manual report first, then a
// link to share with an AI is made.
fun AppState.askAi() {
    // Returns without doing anything while ordinary actions are disallowed, or while aiHelp holds
    // any state, so a second request cannot start while the panel is busy or open.
    if (!ordinaryAllowed) return
    if (aiHelp != null) return
    // Set at once, so the panel shows progress before the background work starts.
    aiHelp = AiHelpState.Making
    background {
        if (account.signedIn && account.saved?.me?.plus == true) {
            sendReport("manual", "Help from your AI, from $screenName")
        }
        // Set only after the manual report call has returned.
        aiHelp = helpFromAi()
    }
}

@Composable
fun FeedbackPanel(app: AppState) {
    // Nothing is drawn while feedback is null; dismissing the modal sets it back to null.
    val feedback = app.feedback ?: return
    Modal({ app.feedback = null }, 520.dp) {
        when (feedback) {
            is FeedbackState.Asking -> {
                val focus = remember { FocusRequester() }
                feedbackForm(focus)
                // The panel takes focus so its key handler sees presses first.
                Column(
                    Modifier.focusRequester(focus).focusable()
                        .onPreviewKeyEvent { feedbackKeyHandler(app, it) }
                ) {
                    Txt(w.common.sendFeedback, Hq.Type.title)
                    Spacer(Modifier.height(8.dp))
                    Txt(w.playlists.feedbackWhatGoesMac, Hq.Type.callout, maxLines = 4)
                    Spacer(Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        PillButton(w.playlists.send, { app.sendFeedback() })
                        PillButton(w.common.cancel, { app.feedback = null }, false)
                    }
                }
            }

            // The sending state has no buttons; only dismissing the modal clears it.
            FeedbackState.Sending -> Txt(
                w.playlists.savingWhatMacWasDoing,
                Hq.Type.title,
            )

            is FeedbackState.Failed -> {
                Txt(w.common.sendFeedback, Hq.Type.title)
                Spacer(Modifier.height(8.dp))
                Txt(feedback.message, Hq.Type.callout, maxLines = 3)
                Spacer(Modifier.height(12.dp))
                PillButton(w.common.close, { app.feedback = null })
            }

            is FeedbackState.Ready -> {
                Txt(w.playlists.scanToTellUs, Hq.Type.title)
                Txt(w.playlists.alreadySaved, Hq.Type.callout, maxLines = 3)
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The code beside the QR gives another way in besides scanning.
                    QrCode(feedback.link.url, 150.dp)
                    Column {
                        Txt(feedback.link.code, Hq.Type.largeTitle)
                        Spacer(Modifier.height(10.dp))
                        PillButton(w.playlists.openOnThisMac, { openInBrowser(feedback.link.url) })
                        Spacer(Modifier.height(8.dp))
                        PillButton(w.common.done, { app.feedback = null }, false)
                    }
                }
            }
        }
    }
}

@Composable
fun AiHelpPanel(app: AppState) {
    // Like the feedback panel, this draws only while aiHelp is set, and dismissing clears it.
    val ai = app.aiHelp ?: return
    val scope = rememberCoroutineScope()
    Modal({ app.aiHelp = null }, 720.dp) {
        when (ai) {
            AiHelpState.Making -> Txt(w.playlists.savingReportMakingLink, Hq.Type.title)

            is AiHelpState.Failed -> {
                Txt(w.playlists.helpFromYourAi, Hq.Type.title)
                Spacer(Modifier.height(8.dp))
                Txt(ai.message, Hq.Type.callout, maxLines = 3)
                Spacer(Modifier.height(12.dp))
                PillButton(w.common.close, { app.aiHelp = null })
            }

            is AiHelpState.Ready -> {
                val share = ai.share
                Row(
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    QrCode(share.url, 240.dp)
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Txt(w.common.scanWithPhone, Hq.Type.title, maxLines = 2)
                        Txt("1  ${w.playlists.scanTheCode}", Hq.Type.body)
                        Txt("2  ${w.playlists.copyThePage}", Hq.Type.body)
                        Txt("3  ${w.playlists.pasteIntoAi}", Hq.Type.body)
                        Txt(w.playlists.orGoTo(share.url.removePrefix("https://")), Hq.Type.callout, maxLines = 2)
                        Txt(w.playlists.aiHelpEnds(until(share.expiresAt)), Hq.Type.caption, maxLines = 2)
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            PillButton(w.common.done, { app.aiHelp = null })
                            PillButton(w.playlists.openHere, { openInBrowser(share.url) }, false)
                            // Launched in the panel's scope, so leaving the panel cancels a stop
                            // still in flight.
                            PillButton(w.playlists.stopSharing, { scope.launch { stopSharing(app, share) } }, false)
                        }
                    }
                }
            }
        }
    }
}

// The time alone (or "at" it) for today, "tomorrow at" for tomorrow, else a day and time.
private fun until(ms: Long, atToday: Boolean = true): String {
    // Days are compared as local epoch days. A time on the next day gives the tomorrow text, and
    // one two days away, or any earlier day, gives dayAndTime.
    val day = localEpochDay(ms)
    val today = todayEpochDay()
    return when (day) {
        today -> if (atToday) w.playlists.atTime(time(ms / 1000)) else time(ms / 1000)
        today + 1L -> w.playlists.tomorrowAt(time(ms / 1000))
        else -> dayAndTime(ms / 1000)
    }
}

/**
 * Does nothing when signed out, which leaves the earlier lists in place. Shares and then reports
 * are fetched one after the other. A failed share fetch is ignored and leaves the shares list as
 * it was.
 */
internal fun refresh(
    scope: CoroutineScope,
    app: AppState,
    setShares: (List<Share>) -> Unit,
    setReports: (List<ReportSummary>) -> Unit,
    setFlag: (String?) -> Unit,
): Job = scope.launch {
    if (!app.account.signedIn) return@launch
    runCatching { app.account.shares() }
        .onSuccess { list -> setShares(list.filter { it.expiresAt > nowMillis() }) }
    runCatching { app.account.reports() }
        .onSuccess { list ->
            setReports(list)
            // A good load clears any earlier error or Plus note.
            setFlag(null)
        }
        .onFailure { e ->
            // Without Plus the note says reports come with Plus instead of showing an error.
            setFlag(
                if ((e as? AccountException)?.plusRequired == true) w.playlists.reportsComeWithPlus
                else Plain.reach(e, true) { x -> w.playlists.couldntLoadReports(x.message) },
            )
        }
}
