package tv.lorvizo.player

/** What a stream is made of, as the player reports it, and the short badges made from it. */
object StreamBadges {
    /** The picture: [codec] ("h264", "hevc"), size, frames a second, [hdr] ("HDR10", "HLG"…). */
    data class Video(
        val codec: String? = null,
        val width: Int = 0,
        val height: Int = 0,
        val fps: Double? = null,
        val hdr: String? = null,
        val bitrateKbps: Int? = null,
    )

    /** The sound: [codec] ("aac", "eac3"), [channels] (2 = stereo, 6 = 5.1), [sampleRate] in Hz. */
    data class Audio(
        val codec: String? = null,
        val channels: Int = 0,
        val sampleRate: Int? = null,
        val language: String? = null,
    )

    /** "4K", "1080p", "HDR10", "5.1"…: the badges for [video] and [audio]. */
    fun of(video: Video?, audio: Audio?): List<String> = listOfNotNull(
        video?.let { resolution(it) },
        video?.hdr?.takeIf { it.isNotBlank() },
        audio?.let { layout(it.channels) }?.takeIf { audio.channels > 2 },
    )

    /** "4K", "1080p", "720p", "SD" from the picture's height; null when unknown. */
    fun resolution(video: Video): String? {
        // A wide picture letterboxed to a short height is still as sharp as its width says.
        val lines = maxOf(video.height, video.width * 9 / 16)
        return when {
            lines <= 0 -> null
            lines >= 2000 -> "4K"
            lines >= 1400 -> "1440p"
            lines >= 1000 -> "1080p"
            lines >= 700 -> "720p"
            else -> "SD"
        }
    }

    /** "Mono", "Stereo", "5.1", "7.1" from a channel count; null when unknown. */
    fun layout(channels: Int): String? = when {
        channels <= 0 -> null
        channels == 1 -> "Mono"
        channels == 2 -> "Stereo"
        channels == 6 -> "5.1"
        channels == 8 -> "7.1"
        else -> "$channels channels"
    }

    /** A codec name for people: "hevc" → "HEVC (H.265)". */
    fun codecName(codec: String): String = when (codec.lowercase().trim()) {
        "h264", "avc", "avc1" -> "H.264"
        "hevc", "h265", "hev1", "hvc1" -> "HEVC (H.265)"
        "mpgv", "mpeg2", "mpeg2video" -> "MPEG-2"
        "av1", "av01" -> "AV1"
        "vp9", "vp09" -> "VP9"
        "mp4a", "aac" -> "AAC"
        "a52", "ac3", "ac-3" -> "Dolby Digital"
        "eac3", "ec-3" -> "Dolby Digital Plus"
        "mpga", "mp2", "mp3" -> "MPEG audio"
        "opus" -> "Opus"
        else -> codec.uppercase()
    }
}
