package tv.lorvizo.screens.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.MenuOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import tv.lorvizo.screens.data.Library
import tv.lorvizo.screens.data.Room
import tv.lorvizo.screens.data.ScreenLayout
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodSeason
import tv.lorvizo.words.W
import kotlin.Pair
import kotlin.Result

/** Точка касания на карточке эпизода. */
private fun episodeCardPointer(pointer: MutableState<Offset>): Offset = pointer.value

private fun setEpisodeCardPointer(pointer: MutableState<Offset>, value: Offset) {
    pointer.value = value
}

/** Якорь оверфлоу-меню карточки эпизода; null — меню закрыто. */
private fun episodeCardMenu(menu: MutableState<IntOffset?>): IntOffset? = menu.value

private fun setEpisodeCardMenu(menu: MutableState<IntOffset?>, value: IntOffset?) {
    menu.value = value
}

/** Текущий шаг панели «досмотреть до». */
private fun upToPanelStep(step: MutableState<UpToStep>): UpToStep = step.value

private fun setUpToPanelStep(step: MutableState<UpToStep>, value: UpToStep) {
    step.value = value
}

/** Выбранный в панели «досмотреть до» сезон. */
private fun upToPanelSeason(season: MutableState<VodSeason?>): VodSeason? = season.value

private fun setUpToPanelSeason(season: MutableState<VodSeason?>, value: VodSeason?) {
    season.value = value
}

/** Загруженные сезоны сериала; null — ещё загружаются. */
private fun upToPanelSeasons(seasons: State<Result<List<VodSeason>>?>): Result<List<VodSeason>>? = seasons.value

/** Загруженные эпизоды выбранного сезона; null — ещё загружаются. */
private fun upToPanelEpisodes(episodes: State<Result<List<VodEpisode>>?>): Result<List<VodEpisode>>? = episodes.value

/**
 * action runs before onDismiss, and if action throws, the menu is not dismissed.
 */
private fun continueWatchingMenuDone(onDismiss: () -> Unit, action: () -> Unit): () -> Unit = { action(); onDismiss() }

/** «Новые серии» — меню ⋮ строки: серия и точка якоря меню. */
internal fun newEpisodesRowMenu(
    menu: MutableState<Pair<Library.NextEpisode, IntOffset>?>,
): Pair<Library.NextEpisode, IntOffset>? = menu.value

internal fun setNewEpisodesRowMenu(
    menu: MutableState<Pair<Library.NextEpisode, IntOffset>?>,
    value: Pair<Library.NextEpisode, IntOffset>?,
) {
    menu.value = value
}

internal fun newEpisodeMenuDone(onDismiss: () -> Unit, action: () -> Unit): () -> Unit = { action(); onDismiss() }

internal fun titleMenuDone(onDismiss: () -> Unit, action: () -> Unit): () -> Unit = { action(); onDismiss() }

/** Кнопка сворачивания панели групп ([toggleGroups]). */
@Composable
private fun HideGroupsIconContent(app: AppState) {
    IconButton(
        Icons.AutoMirrored.Rounded.MenuOpen,
        W.live.hideGroups,
        remember(app) { { app.toggleGroups() } },
        28.dp,
    )
}

// === ресайз ширины сайдбара групп ===========================================

/** Начало перетаскивания: запоминаем ширину и прежнюю ширину групп. */
private fun applyVodWidth(width: Float, l: ScreenLayout, raw: MutableFloatState, was: MutableFloatState) {
    vodPageRawSet(raw, width)
    // The width at drag start is kept for finishVodDrag to restore on collapse.
    vodPageWasSet(was, l.vodGroups)
}

private fun dragVodWidth(l: ScreenLayout, raw: MutableFloatState, it: Float) {
    // raw keeps every delta, so vodGroups is recomputed from the whole sum rather than from its
    // own last value.
    vodPageRawSet(raw, vodPageRawGet(raw) + it)
    l.vodGroups = Room.vodGroups(vodPageRawGet(raw))
}

/**
 * Below 110 the drag counts as a collapse gesture, not a resize, and the width is measured on the
 * raw sum.
 */
private fun finishVodDrag(l: ScreenLayout, app: AppState, raw: MutableFloatState, was: MutableFloatState) {
    // Стянули уже порога — возвращаем прежнюю ширину и сворачиваем группы,
    // иначе сохраняем новую ширину.
    if (vodPageRawGet(raw) < 110f) {
        // save() is skipped on this path, so the stored width stays as it was before the drag.
        l.vodGroups = vodPageWasGet(was)
        app.vodGroupsOpen = false
    } else l.save()
}
