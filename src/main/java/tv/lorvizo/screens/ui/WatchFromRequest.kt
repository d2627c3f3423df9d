package tv.lorvizo.screens.ui

import tv.lorvizo.source.Source
import tv.lorvizo.source.SourceChannel
import tv.lorvizo.source.SourceProgramme
import tv.lorvizo.source.StreamRequest

// Resolves the archive stream covering the programme's time slot on the channel.
private suspend fun watchFromRequest(
    source: Source,
    channel: SourceChannel,
    p: SourceProgramme,
): StreamRequest =
    source.resolveArchive(channel.id, channel.stream, p.start, p.stop - p.start)
