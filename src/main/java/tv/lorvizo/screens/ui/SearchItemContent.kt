package tv.lorvizo.screens.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import tv.lorvizo.screens.data.PlaylistEntry
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.words.w

/**
 * Draws search row i. Playback runs within nowChannels, and the colour tag shows only when tagged
 * is true.
 */
internal class SearchItemContent(
    private val items: List<Hit>,
    private val nowChannels: List<Pair<PlaylistEntry, SourceChannel>>,
    private val app: AppState,
    private val now: Long,
    private val tagged: Boolean,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Record which arguments changed so unchanged rows can be skipped
        if (dirty and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) {
                4
            } else {
                2
            }
        }
        if (dirty and 0x30 == 0) {
            dirty = dirty or if (composer.changed(i)) {
                0x20
            } else {
                0x10
            }
        }
        // Row is skipped only when both scope and index report unchanged. Otherwise it is rebuilt.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -0x1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val (e, chan, prog) = items[i]
            composer.startReplaceGroup(-693743890)
            sourceInformation(composer, "C*262@16576L66,262@16644L53,261@16349L348:Search.kt#ji2ao2")
            // Matches on both playlist id and channel id, since channel ids alone may repeat
            // across playlists. Gives -1 when absent, and that value reaches the play callbacks.
            val idx = nowChannels.indexOfFirst {
                it.first.id == e.id && it.second.id == chan.id
            }
            val title = prog.title
            val subtitle =
                "${chan.name}  ·  ${w.home.minutesLeft(((prog.stop - now) / 60))}"
            val colourIndex = e.colourIndex
            val colourTag = if (tagged) {
                colourIndex
            } else {
                null
            }
            val playing = app.playingResult(e, chan)
            sourceInformationMarkerStart(composer, 254726097, "CC(remember):Search.kt#9igjgp")
            // Kept until app, nowChannels or idx changes, so rows get the same callback instance
            // across recompositions.
            val onPlay = composer.cache(
                composer.changedInstance(app) or composer.changedInstance(nowChannels) or composer.changed(idx)
            ) {
                PlayResultAt(app, nowChannels, idx)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 254728260, "CC(remember):Search.kt#9igjgp")
            val onPick = composer.cache(
                composer.changedInstance(app) or composer.changedInstance(nowChannels) or composer.changed(idx)
            ) {
                PlayResultAtDefault(app, nowChannels, idx)
            }
            sourceInformationMarkerEnd(composer)
            SearchRow(
                app,
                e,
                chan,
                title,
                subtitle,
                colourTag,
                playing,
                prog,
                onPlay,
                onPick,
                composer,
                AppState.`$stable` or (PlaylistEntry.`$stable` shl 3),
                0x0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Inputs unchanged, so the previous row content is reused.
            composer.skipToGroupEnd()
        }
    }
}
