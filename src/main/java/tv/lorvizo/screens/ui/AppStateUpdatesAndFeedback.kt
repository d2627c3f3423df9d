package tv.lorvizo.screens.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import tv.lorvizo.account.AccountException
import tv.lorvizo.account.Crashes
import tv.lorvizo.account.Plain
import tv.lorvizo.lineup.AdultTrail
import tv.lorvizo.platform.nowMillis
import tv.lorvizo.player.Incidents
import tv.lorvizo.screens.compat.clockText
import tv.lorvizo.screens.data.sendCrashReport
import tv.lorvizo.screens.platform.UpdateRelease
import tv.lorvizo.words.w

/** Install a pending update, then stop the app. */
fun AppState.installUpdate(release: UpdateRelease, scope: CoroutineScope) {
    scope.launch {
        updates.install(release) {
            quit()
            platform.window.quit()
        }
    }
}

/**
 * May the app put an update ask over what it is showing?
 * Not while a title is playing, nor over a picture filling the window or the screen.
 */
val AppState.mayOfferUpdate: Boolean
    get() = watching == null && !filled && !fullScreen

/** Where the person is in the app, for a report. */
val AppState.screenName: String
    get() = when {
        watching != null -> "Watching ${watching?.label}"
        fullScreen -> "Live TV, full screen"
        filled -> "Live TV, the picture filling the window"
        page == Page.Settings -> "Settings \u203a $settingsSection"
        // Adult pages are named only generically.
        page == Page.Adult -> "a side-menu hub"
        else -> page.label
    }

/**
 * Everything worth knowing about the stream, as a report's facts.
 *
 * Channel and title names go through [AdultTrail], which decides how one in an
 * adult category is named.
 */
fun AppState.streamFacts(): Map<String, String> = buildMap {
    val fp = catalog.sourceFp
    live.channel?.let {
        // The channel's number and name go in, or what AdultTrail puts in their place.
        put("channel", AdultTrail.name(adultOut, adultChannel(fp, it.id), "${it.number} ${it.name}"))
    }
    watching?.let { t ->
        val adult = t.channelId?.let { adultChannel(fp, it) } ?: adultTitle(fp, t.item)
        put("title", AdultTrail.name(adultOut, adult, t.label))
    }
    val b = live.badges.value
    if (b.isNotEmpty()) put("badges", b.joinToString(" "))
    put("buffer", "${prefs.bufferMs} ms")
    catalog.source?.addressNow()?.let { put("address", it) }
    // A failing engine query gives "?" rather than losing the whole report.
    put("player", "libVLC " + runCatching { platform.engineVersion() }.getOrDefault("?"))
}

/**
 * Send a held crash report once [known] says who the person is.
 *
 * Without a signed-in Plus account the crash is dealt with unsent.
 */
suspend fun reportHeldCrash(
    known: suspend () -> Boolean,
    signedIn: () -> Boolean,
    plus: () -> Boolean,
    send: suspend () -> Unit,
    dealtWith: () -> Unit,
    log: (String) -> Unit,
) {
    // Not knowing yet leaves the crash held, without calling dealtWith.
    if (!known()) return

    // Signed out or without Plus, the crash counts as dealt with and is never sent.
    if (!signedIn() || !plus()) {
        dealtWith()
        return
    }
    try {
        send()
        dealtWith()
        log("account: sent a crash report")
    } catch (e: CancellationException) {
        // Cancellation, not an error: the crash stays held.
        throw e
    } catch (e: AccountException) {
        // The account rejected the report; trying again would not change that.
        dealtWith()
        log("account: couldn't send the crash report: ${e.message}")
    } catch (e: Exception) {
        // The crash stays held for a later try.
        log("account: couldn't send the crash report: ${e.message}")
    }
}

/**
 * Hand this crash's report to the account in the background, once the account
 * has said who the person is (or a minute has passed).
 */
fun AppState.reportCrash(crash: Crashes.Crash, dealtWith: () -> Unit = {}): Job =
    background {
        reportHeldCrash(
            known = {
                withTimeoutOrNull(60_000) {
                    // Polls every half second while signed in without a loaded profile. After 60
                    // seconds the timeout yields null, so known is false and the crash stays held;
                    // signing out ends the wait early.
                    while (account.signedIn && account.saved?.me == null) delay(500)
                    true
                } == true
            },
            signedIn = { account.signedIn },
            plus = { account.saved?.me?.plus == true },
            send = { account.sendCrashReport(crash, log.fromFile(80).reversed()) },
            dealtWith = dealtWith,
            log = log::add,
        )
    }

// When each kind of report was last sent.
private val lastReport = mutableMapOf<String, Long>()

/**
 * Send a support report to the account: the facts about the stream and the log of
 * what has been happening.
 *
 * [kind] sorts the mail for whoever reads it. [summary] is what it is about.
 * A kind other than "manual" is sent at most once in ten minutes.
 *
 * Returns a line for a toast.
 */
suspend fun AppState.sendReport(
    kind: String = "manual",
    summary: String = "Sent from Settings \u203a Diagnostics",
): String {
    if (!account.signedIn) return w.app.signInToSendReports
    // Reports come with Plus.
    if (!(account.saved?.me?.plus ?: false)) return w.app.reportsComeWithPlus

    val now = nowMillis()
    // Ten minutes is 600,000 ms. A kind never sent counts from 0 and so always passes; one sent
    // five minutes ago gets sentRecently.
    if (kind != "manual" && now - (lastReport[kind] ?: 0) < 10 * 60_000) {
        return w.app.sentRecently
    }
    // Recorded before sending, so a failed send still holds back the same kind for ten minutes.
    lastReport[kind] = now

    return try {
        val facts = streamFacts() + Incidents.facts(summary)
        // Newest first.
        val events = log.fromFile(80).reversed()
        account.sendReport(kind, summary, facts, events)
        log.add("account: sent a $kind report")
        w.app.sentToAccount
    } catch (e: AccountException) {
        if (e.plusRequired) w.app.reportsComeWithPlus else e.message ?: w.app.couldntSendIt
    } catch (e: Exception) {
        // A cancelled caller must see the cancellation, not a toast line.
        if (e is CancellationException) throw e
        Plain.reach(e, true)
    }
}

/**
 * Open the note sheet. Does nothing if one is already open or ordinary use is
 * not allowed.
 */
fun AppState.openFeedback(from: String = screenName) {
    if (!ordinaryAllowed) return
    if (feedback != null) return
    if (!account.available) {
        // The Failed sheet counts as open, so later calls return early until it is cleared.
        feedback = FeedbackState.Failed(w.app.feedbackNeedsSignInMac)
        return
    }
    // The last 40 log lines, newest first.
    feedback = FeedbackState.Asking(from, streamFacts(), log.fromFile(40).reversed())
}

/** Send the open note with its facts and events. */
fun AppState.sendFeedback() {
    val asking = feedback as? FeedbackState.Asking ?: return
    // Setting Sending first means a second call finds no Asking note and does nothing.
    feedback = FeedbackState.Sending
    background {
        // Any failure, whatever its type, ends as a Failed sheet with its message.
        feedback = runCatching { account.sendFeedback(asking.from, asking.facts, asking.events) }
            .fold(
                onSuccess = { note ->
                    log.add("feedback: saved (${note.code})")
                    FeedbackState.Ready(note)
                },
                onFailure = { FeedbackState.Failed(w.app.couldntSendItBecause(it.message)) },
            )
    }
}

/** Share the stream facts and the recent log for an assistant. */
suspend fun AppState.helpFromAi(): AiHelpState {
    if (!account.signedIn) return AiHelpState.Failed(w.app.signInForAiHelp)
    if (!(account.saved?.me?.plus ?: false)) return AiHelpState.Failed(w.app.aiHelpWithPlus)

    // The last three hours of the log.
    val since = nowMillis() - 3 * 3_600_000L
    return try {
        val share = account.shareForAi(streamFacts(), log.since(since))
        log.add("account: shared the log for an assistant until " +
            clockText(share.expiresAt / 1000))
        AiHelpState.Ready(share)
    } catch (e: AccountException) {
        if (e.plusRequired) AiHelpState.Failed(w.app.aiHelpWithPlus)
        else AiHelpState.Failed(e.message ?: w.app.couldntMakeLink)
    } catch (e: Exception) {
        // Rethrown so cancellation ends the caller instead of showing as a failure.
        if (e is CancellationException) throw e
        AiHelpState.Failed(Plain.reach(e, true))
    }
}
