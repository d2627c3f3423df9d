package tv.lorvizo.source

/**
 * One provider account seen through one protocol. Times are epoch seconds in the source's own
 * clock. VOD category ids start with "m:" for movies and "s:" for series.
 */
interface Source {
    /** The groups and channels; [progress] gets the step being taken, in words for the viewer. */
    suspend fun loadLineup(progress: (String) -> Unit): SourceLineup

    /**
     * The guide for [channels] from [from] to [to], handed over in batches; how many programmes
     * came, or null when the source has no guide.
     */
    suspend fun streamGuide(
        channels: List<GuideChannel>,
        from: Long,
        to: Long,
        onBatch: (List<SourceProgramme>) -> Unit,
    ): Int?

    /** The XMLTV guides the source itself offers (known once the lineup is loaded). */
    suspend fun guideAddresses(): List<String> = emptyList()

    /** The programmes of one channel with an archive around the day of [at]. */
    suspend fun pastGuide(channelId: String, at: Long): List<SourceProgramme>

    /** Movie and series categories together. */
    suspend fun vodCategories(): List<VodCategory>

    /** One page of a category, pages numbered from 1. */
    suspend fun vodPage(categoryId: String, page: Int): VodPage

    suspend fun searchVod(query: String): List<VodItem>

    /** The title with what the source knows beyond its listing (plot, cast, minutes…). */
    suspend fun vodDetails(item: VodItem): VodItem

    /** A series' seasons in source order. */
    suspend fun seasons(series: VodItem): List<VodSeason>

    suspend fun episodes(series: VodItem, season: VodSeason): List<VodEpisode>

    /** Drops what is kept about [series], so the next [seasons]/[episodes] ask the server. */
    fun forgetSeries(series: VodItem)

    /** The link for a title's or an episode's [play] reference. */
    suspend fun resolveVod(play: String): StreamRequest

    /** The live link for a channel's [SourceChannel.stream]. */
    suspend fun resolveStream(stream: String): StreamRequest

    /** The catch-up link of a channel from [start] lasting [durationS] seconds. */
    suspend fun resolveArchive(channelId: String, stream: String, start: Long, durationS: Long): StreamRequest

    /** The address that answered last, when the source chooses among several. */
    fun addressNow(): String? = null

    suspend fun playLive(channel: SourceChannel): StreamRequest = resolveStream(channel.stream)

    /** Catch-up of [channel] from [from] up to now. */
    suspend fun playArchive(channel: SourceChannel, from: Long): StreamRequest =
        resolveArchive(channel.id, channel.stream, from, (System.currentTimeMillis() / 1000 - from).coerceAtLeast(60))

    suspend fun catchupUrl(channel: SourceChannel, programme: SourceProgramme): StreamRequest =
        resolveArchive(channel.id, channel.stream, programme.start, programme.stop - programme.start)
}
