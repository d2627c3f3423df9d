package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import tv.lorvizo.source.VodItem

/** The movie database's two kinds of title. */
enum class TmdbKind { Movie, Tv }

/** Wide art from the movie database for a playlist title: a picture address, or null when it has none. */
fun interface TmdbArt {
    suspend fun backdrop(item: VodItem, kind: TmdbKind): String?
}

object Tmdb {
    /** The window provides the lookup (the account's art); with none, no art is asked for. */
    val local = staticCompositionLocalOf<TmdbArt?> { null }

    val current: TmdbArt?
        @Composable get() = local.current
}

/** [item]'s wide art through [tmdb], null until it arrives or when there is none. */
@Composable
fun rememberTmdbArt(tmdb: TmdbArt?, item: VodItem, kind: TmdbKind): String? =
    produceState<String?>(null, tmdb, item, kind) { value = tmdb?.backdrop(item, kind) }.value
