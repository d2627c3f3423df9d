/*
 * Suspending step that has the source resolve the channel's stream into a StreamRequest, anew on
 * every invocation.
 */
package tv.lorvizo.screens.ui

import tv.lorvizo.source.Source
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.StreamRequest

internal class AppStatePlayStream(
    private val source: Source,
    private val channel: SourceChannel,
) : suspend () -> StreamRequest {
    override suspend fun invoke(): StreamRequest = source.resolveStream(channel.stream)
}
