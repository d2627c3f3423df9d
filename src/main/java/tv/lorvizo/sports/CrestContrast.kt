package tv.lorvizo.sports

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Whether a crest reads on the colour behind it: a dark logo on a dark surface gets a light halo,
 * or a plate when nearly all of it would vanish.
 */
object CrestContrast {
    enum class Treatment { None, Halo, Plate }

    /** What to draw behind a crest: [tone] (ARGB) as a [treatment]. */
    data class Fix(val tone: Long, val treatment: Treatment) {
        companion object {
            val NONE = Fix(0x00000000L, Treatment.None)
        }
    }

    /**
     * A crest's inks: [coverage] = share of sampled pixels that are opaque; [bins] = share of the
     * opaque ones in each tenth of relative luminance (0 = black … 9 = white).
     */
    class Ink(val coverage: Double, val bins: DoubleArray)

    private const val LIGHT = 0xFFF4F4F4L
    private const val DARK = 0xFF1E1E1EL

    /** Reads the inks of ARGB [pixels], every [step]-th pixel. */
    fun inkOf(pixels: IntArray, step: Int): Ink {
        val bins = DoubleArray(10)
        var sampled = 0
        var opaque = 0
        var i = 0
        while (i < pixels.size) {
            val p = pixels[i]
            sampled++
            if ((p ushr 24) >= 128) {
                opaque++
                bins[min(9, (luminance(p.toLong()) * 10).toInt())] += 1.0
            }
            i += max(1, step)
        }
        if (opaque > 0) for (b in bins.indices) bins[b] /= opaque.toDouble()
        return Ink(if (sampled == 0) 0.0 else opaque.toDouble() / sampled, bins)
    }

    /**
     * The fix for [ink] on [backdrop] (ARGB): none when the crest carries its own background or
     * most of it contrasts; otherwise a light or dark tone behind it — a halo when less than
     * 70% of it blends in, a plate when more does.
     */
    fun fix(ink: Ink, backdrop: Long): Fix {
        if (ink.coverage >= 0.95 || ink.coverage == 0.0) return Fix.NONE
        val lb = luminance(backdrop)
        var poor = 0.0
        var poorLum = 0.0
        for (b in ink.bins.indices) {
            val l = (b + 0.5) / 10
            if (ratio(l, lb) < 1.8) { poor += ink.bins[b]; poorLum += ink.bins[b] * l }
        }
        if (poor < 0.3) return Fix.NONE
        val inkLum = poorLum / poor
        val tone = if (ratio(inkLum, luminance(LIGHT)) >= ratio(inkLum, luminance(DARK))) LIGHT else DARK
        return Fix(tone, if (poor >= 0.7) Treatment.Plate else Treatment.Halo)
    }

    private fun ratio(a: Double, b: Double) = (max(a, b) + 0.05) / (min(a, b) + 0.05)

    /** Relative luminance of an ARGB colour, 0..1. */
    private fun luminance(argb: Long): Double {
        fun channel(shift: Int): Double {
            val c = ((argb shr shift) and 0xFF) / 255.0
            return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0)
    }
}

/** Crest inks read once per address, and their fixes per backdrop. */
class CrestInkCache {
    private val inks = ConcurrentHashMap<String, CrestContrast.Ink>()
    private val fixes = ConcurrentHashMap<Pair<String, Long>, CrestContrast.Fix>()

    fun has(url: String): Boolean = inks.containsKey(url)

    fun put(url: String, ink: CrestContrast.Ink) {
        inks[url] = ink
        fixes.keys.removeIf { it.first == url }
    }

    /** The fix for the crest at [url] on [backdrop]; null while its inks are unread. */
    fun fixFor(url: String, backdrop: Long): CrestContrast.Fix? {
        val ink = inks[url] ?: return null
        return fixes.getOrPut(url to backdrop) { CrestContrast.fix(ink, backdrop) }
    }
}
