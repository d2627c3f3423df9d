/*
 * A composable row body for one F1 session. It passes the row scope, the session, the reminder
 * flag and a label built from the channel name to F1SessionCells.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.sports.F1Session
import tv.lorvizo.words.W

internal class F1SessionRowContent(
    private val s: F1Session,
    private val channel: SourceChannel?,
    private val reminded: Boolean
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(
        p1: RowScope
    ) {
        F1SessionCells(
            p1,
            s,
            channel?.name?.let { W.library.probablyOn(it) },
            reminded
        )
    }
}
