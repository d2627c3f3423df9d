package tv.lorvizo.screens.data

import java.io.File
import tv.lorvizo.subtitles.OpenSubtitles
import tv.lorvizo.subtitles.SubtitleQuery
import tv.lorvizo.subtitles.SubtitleResult

/**
 * Wraps the OpenSubtitles client, using [base] as its address when one is given and the
 * library's own otherwise.
 */
class SubtitleClient(apiKey: String, base: String?, userAgent: String) {
    /**
     * With no base the argument is left out, so the library keeps its own address.
     */
    private val client = if (base != null) {
        OpenSubtitles(apiKey = apiKey, base = base, userAgent = userAgent)
    } else {
        OpenSubtitles(apiKey = apiKey, userAgent = userAgent)
    }

    /**
     * The languages go beside the query, not inside it. Year, season and episode may be null.
     */
    suspend fun search(
        title: String,
        year: Int?,
        season: Int?,
        episode: Int?,
        languages: List<String>,
    ): List<SubtitleResult> =
        client.search(SubtitleQuery(title, year, season, episode), languages)

    suspend fun download(result: SubtitleResult, dir: File): File =
        client.download(result, dir)
}
