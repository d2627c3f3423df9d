/*
 * Parses extended M3U text into the header's guide addresses and a list of entries, and builds
 * catch-up addresses for them. `parse` walks the trimmed, non-blank lines once, holding the latest
 * `#EXTINF` line until an address line completes it. Each `Entry` works out its name, ids, number
 * and catch-up settings from its attributes when asked. `archiveUrl` picks a template from the
 * catch-up mode and source, then `fill` replaces its placeholders with the start, the duration and
 * the current time, using UTC for the calendar fields.
 */
package tv.lorvizo.source

import java.time.Instant
import java.time.ZoneOffset

/**
 * An extended M3U playlist read into entries: the header's guide addresses and catch-up defaults,
 * and for each `#EXTINF` its attributes, title, group and address. An entry line with no address
 * after it, or an address that is not a URL, is skipped.
 */
class M3uPlaylist(
    val guides: List<String>,
    val entries: List<Entry>,
) {
    class Entry(
        val title: String,
        val attrs: Map<String, String>,
        val group: String,
        val url: String,
    ) {
        /**
         * Takes the first of the named attributes whose trimmed value is not blank; with
         * tvg-logo="" and logo="a.png", attr("tvg-logo", "logo") gives "a.png".
         */
        fun attr(vararg names: String): String? = names.firstNotNullOfOrNull { n -> attrs[n]?.trim()?.takeIf { it.isNotEmpty() } }
        val name: String get() = title.ifBlank { attr("tvg-name") ?: url.substringAfterLast('/') }
        val epgId: String? get() = attr("tvg-id")
        val logo: String? get() = attr("tvg-logo", "logo")
        /**
         * A missing, non-numeric, zero or negative number gives 0; "12" gives 12.
         */
        val number: Int get() = attr("tvg-chno", "channel-number", "tvg-num")?.toIntOrNull()?.takeIf { it > 0 } ?: 0
        val catchup: String? get() = attr("catchup", "catchup-type")?.lowercase()
        /**
         * Read as a decimal and truncated: "7.5" gives 7, a negative value gives 0 and a missing
         * one gives 0.
         */
        val catchupDays: Int get() = attr("catchup-days", "tvg-rec", "timeshift")?.toDoubleOrNull()?.toInt()?.coerceAtLeast(0) ?: 0
        val catchupSource: String? get() = attr("catchup-source")

        private val path: String get() = url.substringBefore('?').lowercase()
        /**
         * The path is lower-cased with the query dropped, so ".../film.MKV?t=1" counts as a movie
         * by its "mkv" extension; a series address never counts as a movie by extension.
         */
        val isMovie: Boolean get() = "/movie/" in path || (!isSeries && path.substringAfterLast('.') in MOVIE_EXTENSIONS)
        val isSeries: Boolean get() = "/series/" in path
    }

    companion object {
        private val MOVIE_EXTENSIONS = setOf("mp4", "mkv", "avi", "mov", "wmv", "m4v")
        private val ATTR = Regex("""([A-Za-z0-9_-]+)\s*=\s*"([^"]*)"""")
        private val CATCHUP_DEFAULTS = listOf("catchup", "catchup-type", "catchup-days", "catchup-source", "tvg-rec")

        fun parse(text: String): M3uPlaylist {
            // A leading byte-order mark is removed and every line is trimmed, so blank lines never
            // reset the pending `#EXTINF`.
            val lines = text.removePrefix("\uFEFF").lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
            // Header attributes are read only when the first line is `#EXTM3U`; otherwise there
            // are none.
            val header = lines.firstOrNull()?.takeIf { it.startsWith("#EXTM3U") }?.let { attrsOf(it) }.orEmpty()
            // Each of the three header attributes may hold several comma-separated addresses; only
            // those containing "://" are kept, and duplicates are dropped.
            val guides = listOfNotNull(header["url-tvg"], header["x-tvg-url"], header["tvg-url"])
                .flatMap { it.split(',') }.map { it.trim() }.filter { it.contains("://") }.distinct()
            // These header catch-up attributes act as defaults for every `#EXTINF` entry.
            val defaults = header.filterKeys { it in CATCHUP_DEFAULTS }
            val entries = ArrayList<Entry>()
            var info: String? = null
            var group: String? = null
            for (line in lines) {
                when {
                    // A new `#EXTINF` replaces any pending one and clears the group, so an
                    // `#EXTGRP` applies only when it comes after its `#EXTINF`.
                    line.startsWith("#EXTINF", ignoreCase = true) -> { info = line; group = null }
                    line.startsWith("#EXTGRP:", ignoreCase = true) -> group = line.substringAfter(':').trim()
                    // Other directives are skipped and leave the pending `#EXTINF` in place.
                    line.startsWith("#") -> Unit
                    // An address with no pending `#EXTINF` becomes an entry titled by its last
                    // path segment, with no attributes and the last `#EXTGRP` group seen.
                    info == null -> if ("://" in line) entries += Entry(line.substringAfterLast('/'), emptyMap(), group.orEmpty(), line)
                    "://" !in line -> info = null
                    else -> {
                        // The entry's own attributes come after the defaults, so they override the
                        // header's values.
                        val attrs = defaults + attrsOf(info)
                        // A non-blank group-title takes precedence, then the `#EXTGRP` group, then
                        // an empty group.
                        entries += Entry(titleOf(info), attrs, attrs["group-title"]?.trim()?.ifEmpty { null } ?: group.orEmpty(), line)
                        info = null
                    }
                }
            }
            return M3uPlaylist(guides, entries)
        }

        private fun attrsOf(line: String): Map<String, String> =
            ATTR.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }

        /** The text after the first comma that is outside quotes. */
        private fun titleOf(line: String): String {
            // Commas inside quotes are skipped: for `#EXTINF:-1 tvg-name="A, B",News` the title is
            // "News".
            var quoted = false
            for ((i, c) in line.withIndex()) {
                if (c == '"') quoted = !quoted
                else if (c == ',' && !quoted) return line.substring(i + 1).trim()
            }
            // A line with no comma outside quotes gives an empty title, which `Entry.name` then
            // replaces.
            return ""
        }

        /**
         * The catch-up address of a channel at [stream] for [start] lasting [durationS], in the
         * form its playlist names: a `catchup-source` template (appended for "append", or when it
         * starts with "?"/"&"), "shift" (`utc`/`lutc` added), "flussonic" or "xc" addresses.
         */
        fun archiveUrl(stream: String, mode: String?, source: String?, start: Long, durationS: Long, now: Long): String {
            val join = if ('?' in stream) "&" else "?"
            val template = when {
                // With mode "append" the source is added to the stream as written; with no source,
                // the stream address is returned unchanged.
                mode == "append" -> stream + source.orEmpty()
                !source.isNullOrBlank() && (source.startsWith("?") || source.startsWith("&")) ->
                    stream + join + source.trimStart('?', '&')
                !source.isNullOrBlank() -> source
                mode == "shift" || mode == "timeshift" -> "$stream${join}utc={utc}&lutc={lutc}"
                mode == "flussonic" || mode == "flussonic-hls" || mode == "flussonic-ts" || mode == "fs" -> flussonic(stream)
                mode == "xc" -> xc(stream)
                else -> "$stream${join}utc={utc}&lutc={lutc}"
            }
            return fill(template, start, durationS, now)
        }

        private fun flussonic(stream: String): String {
            val base = stream.substringBefore('?')
            val query = stream.substringAfter('?', "").let { if (it.isEmpty()) "" else "?$it" }
            val dir = base.substringBeforeLast('/')
            return when (base.substringAfterLast('/')) {
                "mpegts" -> "$dir/timeshift_abs-{utc}.ts$query"
                else -> "$dir/" + base.substringAfterLast('/').substringBeforeLast('.').let { if (it == "index" || it == "video") it else "index" } +
                    "-{utc}-{duration}.m3u8$query"
            }
        }

        /** `…/live/user/pass/id.ext` (or `…/user/pass/id`) becomes `…/timeshift/user/pass/minutes/Y-m-d:H-M/id.ext`. */
        private fun xc(stream: String): String {
            val m = Regex("""^(https?://[^/]+)/(?:live/)?([^/]+)/([^/]+)/([^/?]+)""").find(stream) ?: return stream
            val (host, user, pass, file) = m.destructured
            val ext = file.substringAfterLast('.', "ts")
            return "$host/timeshift/$user/$pass/{duration:60}/{Y}-{m}-{d}:{H}-{M}/${file.substringBeforeLast('.')}.$ext"
        }

        /**
         * Matches `{name}` or `${name}` with an optional `:divisor`; `{duration:60}` with 3600
         * seconds gives 60.
         */
        private val PLACEHOLDER = Regex("""\$?\{([A-Za-z]+)(?::(\d+))?\}""")

        private fun fill(template: String, start: Long, durationS: Long, now: Long): String {
            val t = Instant.ofEpochSecond(start).atZone(ZoneOffset.UTC)
            return PLACEHOLDER.replace(template) { m ->
                val divisor = m.groupValues[2].toLongOrNull()?.takeIf { it > 0 } ?: 1
                when (m.groupValues[1]) {
                    "utc", "start" -> (start / divisor).toString()
                    "utcend", "end" -> ((start + durationS) / divisor).toString()
                    "lutc", "now", "timestamp" -> (now / divisor).toString()
                    "duration" -> (durationS / divisor).toString()
                    "offset" -> ((now - start) / divisor).toString()
                    "Y" -> "%04d".format(t.year)
                    "m" -> "%02d".format(t.monthValue)
                    "d" -> "%02d".format(t.dayOfMonth)
                    "H" -> "%02d".format(t.hour)
                    "M" -> "%02d".format(t.minute)
                    "S" -> "%02d".format(t.second)
                    else -> m.value
                }
            }
        }
    }
}
