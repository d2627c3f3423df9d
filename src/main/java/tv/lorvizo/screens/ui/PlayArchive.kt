package tv.lorvizo.screens.ui

import tv.lorvizo.platform.nowMillis
import tv.lorvizo.source.Source
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.StreamRequest

/**
 * Point [source] at a past broadcast of [channel] starting at [at] (seconds), asking for everything
 * from there up to now.
 */
internal suspend fun playArchive(source: Source, channel: SourceChannel, at: Long): StreamRequest =
    source.resolveArchive(channel.id, channel.stream, at, nowMillis() / 1000 - at)
