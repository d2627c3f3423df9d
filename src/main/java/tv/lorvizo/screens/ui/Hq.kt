/*
 * Defines the app's design tokens as nested singletons: brand colors and gradient, a pickable
 * accent enum with labels, a palette, corner shapes and Inter-based text styles. Colors.accent and
 * Colors.trueBlack are Compose snapshot state, so any composable that reads them, or the getters
 * derived from them, recomposes when they change. Everything else is fixed at first access.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import tv.lorvizo.screens.compat.interFont
import tv.lorvizo.words.w

/**
 * The token set of the app: brand colors, accents, palette, shapes and type styles.
 */
object Hq {

    /** Inter in the four weights the type styles use. */
    private val inter =
        FontFamily(listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold).map { interFont(it) })

    /**
     * The gradient and the colors list give the same four colors in the same order, so a change to
     * one should be mirrored in the other.
     */
    object Brand {
        val violet = Color(0xFF6900FF)
        val purple = Color(0xFFBB15FF)
        val magenta = Color(0xFFFF418D)
        val coral = Color(0xFFFF967F)

        // With no start or end given, the linear gradient runs from the top-left to the
        // bottom-right of the area it fills.
        val gradient: Brush = Brush.linearGradient(listOf(violet, purple, magenta, coral))

        val colors: List<Color> = listOf(violet, purple, magenta, coral)
    }

    /**
     * The accent colors a user can pick. `LorviZo` uses the brand magenta.
     */
    enum class Accent(
        val color: Color,
    ) {
        /**
         * The default accent, tied to Brand.magenta so that changing the brand color also changes
         * it.
         */
        LorviZo(Brand.magenta),
        Blue(Color(0xFF0A84FF)),
        Teal(Color(0xFF64D2FF)),
        Green(Color(0xFF30D158)),
        Orange(Color(0xFFFF9F0A)),
        Pink(Color(0xFFFF375F)),
        Purple(Color(0xFFBF5AF2)),
        ;

        /**
         * Only LorviZo returns a fixed literal; the others are looked up through w.settings on
         * every call. The when is exhaustive, so a new entry will not compile without its own
         * branch.
         */
        fun getLabel(): String =
            when (this) {
                LorviZo -> "LorviZo"
                Blue -> w.settings.blue
                Teal -> w.settings.teal
                Green -> w.settings.green
                Orange -> w.settings.orange
                Pink -> w.settings.pink
                Purple -> w.settings.purple
            }
    }

    object Colors {
        /** The user's accent; observable, changes at runtime. */
        var accent: Color by mutableStateOf(Accent.LorviZo.color)

        /** OLED mode; background and sidebar follow it. */
        var trueBlack: Boolean by mutableStateOf(false)

        /**
         * This is a getter rather than a stored value, so it reads trueBlack on every access. For
         * example, after trueBlack = true, the next read returns pure black and readers recompose.
         */
        val background: Color get() = if (trueBlack) Color.Black else Color(0xFF0B0C10)

        val surface = Color(0xFF15171D)

        val surfaceRaised = Color(0xFF1E2129)

        /**
         * A translucent white meant to be layered over a surface, not used on its own.
         */
        val hover = Color(0x14FFFFFF)

        val glass = Color(0xE0141619)

        /**
         * Follows trueBlack the same way as background, staying a shade off pure black in OLED
         * mode.
         */
        val sidebar: Color get() = if (trueBlack) Color(0xFF070708) else Color(0xFF111318)

        val hairline = Color(0x1FFFFFFF)
        /**
         * The three text tiers are the same white and differ only in their alpha byte.
         */
        val textPrimary = Color(0xEBFFFFFF)
        val textSecondary = Color(0xA3FFFFFF)
        val textTertiary = Color(0x66FFFFFF)
        val danger = Color(0xFFFF453A)
    }

    object Shapes {
        val control = RoundedCornerShape(6.dp)
        val card = RoundedCornerShape(10.dp)
        val panel = RoundedCornerShape(14.dp)
        /**
         * The argument is a percentage, and 50 percent of the shorter side gives fully round ends
         * at any size.
         */
        val pill = RoundedCornerShape(50)
    }

    /**
     * These styles are built once, on first access to Type. They take their colors from the fixed
     * text colors in Colors, so they do not follow the accent or trueBlack.
     */
    object Type {
        val largeTitle =
            TextStyle(
                color = Colors.textPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                letterSpacing = (-0.4).sp,
            )

        val title =
            TextStyle(
                color = Colors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
            )

        val headline =
            TextStyle(
                color = Colors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
            )

        val body =
            TextStyle(
                color = Colors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = inter,
            )

        val callout =
            TextStyle(
                color = Colors.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = inter,
            )

        val caption =
            TextStyle(
                color = Colors.textTertiary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = inter,
                letterSpacing = 0.3.sp,
            )

        val number =
            TextStyle(
                color = Colors.textTertiary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = inter,
                // Tabular figures so digits share one advance width.
                fontFeatureSettings = "tnum",
            )
    }
}
