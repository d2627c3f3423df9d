package tv.lorvizo.player

/** The stream details table of the player options. */
object StreamDetails {
    enum class Field { Picture, Video, Sound, Playlist, CatchUp, Copy }

    data class Row(val field: Field, val value: String)

    /** The table's [rows] and a [summary] for the menu row ("1080p · 5.1"), null when nothing is known yet. */
    data class Details(val summary: String?, val rows: List<Row>)

    /**
     * The details of a stream: its picture (size, frame rate, HDR), video (codec, bit rate) and
     * sound, then the [playlist], the [catchUp] depth and which [copy] of the channel it is.
     */
    fun of(
        video: StreamBadges.Video?,
        audio: StreamBadges.Audio?,
        playlist: String?,
        catchUp: String?,
        copy: String?,
    ): Details {
        val picture = video?.let { v ->
            listOfNotNull(
                if (v.width > 0 && v.height > 0) "${v.width} × ${v.height}" else null,
                StreamBadges.resolution(v)?.takeIf { v.height > 0 }?.let { if (v.width > 0) "($it)" else it },
                v.fps?.takeIf { it > 0 }?.let { fps -> "%s fps".format(if (fps % 1.0 == 0.0) fps.toInt().toString() else "%.2f".format(java.util.Locale.ROOT, fps)) },
                v.hdr?.takeIf { it.isNotBlank() },
            ).joinToString(" ").ifEmpty { null }
        }
        val videoLine = video?.let { v ->
            listOfNotNull(
                v.codec?.takeIf { it.isNotBlank() }?.let(StreamBadges::codecName),
                v.bitrateKbps?.takeIf { it > 0 }?.let { if (it >= 1000) "%.1f Mb/s".format(java.util.Locale.ROOT, it / 1000.0) else "$it kb/s" },
            ).joinToString(" · ").ifEmpty { null }
        }
        val sound = audio?.let { a ->
            listOfNotNull(
                a.codec?.takeIf { it.isNotBlank() }?.let(StreamBadges::codecName),
                StreamBadges.layout(a.channels),
                a.sampleRate?.takeIf { it > 0 }?.let { "%s kHz".format(if (it % 1000 == 0) "${it / 1000}" else "%.1f".format(java.util.Locale.ROOT, it / 1000.0)) },
            ).joinToString(" · ").ifEmpty { null }
        }
        val rows = listOfNotNull(
            picture?.let { Row(Field.Picture, it) },
            videoLine?.let { Row(Field.Video, it) },
            sound?.let { Row(Field.Sound, it) },
            playlist?.takeIf { it.isNotBlank() }?.let { Row(Field.Playlist, it) },
            catchUp?.takeIf { it.isNotBlank() }?.let { Row(Field.CatchUp, it) },
            copy?.takeIf { it.isNotBlank() }?.let { Row(Field.Copy, it) },
        )
        val summary = StreamBadges.of(video, audio).joinToString(" · ").ifEmpty { null }
        return Details(summary, rows)
    }
}
