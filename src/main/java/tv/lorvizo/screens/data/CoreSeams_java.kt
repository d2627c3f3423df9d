package tv.lorvizo.screens.data

import tv.lorvizo.account.Crashes
import tv.lorvizo.subtitles.OpenSubtitles

/** Error message that marks a low-memory crash. */
val LOW_MEMORY_CRASH = "low memory"

/** Report built from app crash events + device facts (`deviceFacts()`). */
suspend fun Account.sendCrashReport(
    crash: Crashes.Crash,
    events: List<String>,
): String? = sendReportAsIs(Crashes.report(crash, events, device.versionName, deviceFacts()))

/** User agent for OpenSubtitles requests. */
fun subtitlesUserAgent(release: String): String = OpenSubtitles.userAgentFor(release)

/** OpenSubtitles title cleanup. */
fun subtitlesTitle(title: String): String = OpenSubtitles.cleanTitle(title)
