/*
 * Builds the Browse screen's lazy list and the small title rows it holds. browseRows adds an item
 * only for each personal row that has titles. It then computes the popular and Top 10 lists from
 * the candidates of the current kind, keeping only titles in shown categories and, when adult
 * content is out, uncensored ones. After those come one keyed row per shown category and a closing
 * spacer. Each row helper wraps TitleRow and writes the focused title into the shared focused
 * state, with a caption only from My List. showFocusedOrFirst copies a focus state, or the first
 * title, into app.showcase.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.lorvizo.ratings.Popularity
import tv.lorvizo.ratings.Top10
import tv.lorvizo.screens.data.TitleRatings
import tv.lorvizo.source.VodCategory
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.words.w

/**
 * Rows of the Browse screen: the personal rows first, then the popular and Top 10 rows,
 * then one row per category.
 */
private fun LazyListScope.browseRows(
    continuing: List<VodItem>,
    nextEpisodes: List<VodItem>,
    myList: List<VodItem>,
    app: AppState,
    mine: List<VodCategory>,
    kind: VodKind,
    turnedAway: State<Boolean>,
    newOnes: Set<String>,
    cwLine: (VodItem) -> String?,
    marks: TogetherMarks,
    focused: MutableState<Pair<VodItem, String?>?>,
    menu: MutableState<VodItem?>,
    candidates: State<Map<VodKind, List<VodItem>>>,
    loaded: State<Boolean>,
) {
    if (turnedAway.value) {
        item { TurnedAwayNotice(app) }
    }
    // An empty list adds no item at all, so the row and its heading are absent rather than shown
    // empty.
    if (continuing.isNotEmpty()) {
        item { ContinueRow(continuing, newOnes, cwLine, marks, app, focused, menu) }
    }
    if (nextEpisodes.isNotEmpty()) {
        item { NextEpisodesRow(app, nextEpisodes, marks, focused) }
    }
    if (myList.isNotEmpty()) {
        item { MyListRow(app, myList, marks, focused) }
    }
    val out = app.adultOut
    // Categories still on screen once adult ones are hidden; the popular and Top 10 rows draw only from these.
    val shown = mine.filter { !(out && app.adultCategory(it.id)) }.map { it.id }.toSet()
    // A kind with no candidates yields an empty list and so no row; with out false, censored
    // titles pass and shown holds every category.
    val popular =
        Popularity.top(
            (candidates.value[kind] ?: emptyList()).filter { it.categoryId in shown && (!out || !it.censored) },
            app.popularOf(kind),
            TitleRatings.Companion::titleKey,
        )
    if (popular.isNotEmpty()) {
        item { PopularRow(app, popular, focused) }
    }
    // The same filter is applied again here; only the title of each picked entry is kept.
    val top10 =
        Top10.pick(
            (candidates.value[kind] ?: emptyList()).filter { it.categoryId in shown && (!out || !it.censored) },
            app.popularOf(kind),
            { it.censored },
            TitleRatings.Companion::titleKey,
        ).map { it.item }
    if (top10.isNotEmpty()) {
        item { Top10Row(app, kind, top10, focused) }
    }
    // Category ids serve as lazy list keys, so they must not repeat within mine.
    items(mine.filter { it.id in shown }, key = { it.id }) { category ->
        CategoryRow(app, kind, category, focused, loaded)
    }
    item { Spacer(Modifier.height(48.dp)) }
}

@Composable
private fun MyListRow(
    app: AppState,
    myList: List<VodItem>,
    marks: TogetherMarks,
    focused: MutableState<Pair<VodItem, String?>?>,
) {
    // Only this row passes marks, so its focused title carries a caption built from the catalog's
    // sourceFp.
    TitleRow(
        app,
        w.common.myList,
        myList,
        marks = marks,
        captioned = true,
        onFocus = { focused.value = it to marks.caption(it, app.catalog.sourceFp, null) },
    )
}

@Composable
private fun PopularRow(
    app: AppState,
    popular: List<VodItem>,
    focused: MutableState<Pair<VodItem, String?>?>,
) {
    TitleRow(
        app,
        w.library.whatsPopular,
        popular,
        onFocus = { focused.value = it to null },
    )
}

@Composable
private fun Top10Row(
    app: AppState,
    kind: VodKind,
    top10: List<VodItem>,
    focused: MutableState<Pair<VodItem, String?>?>,
) {
    // The heading is chosen by kind, and any kind other than Series gets the movies heading.
    TitleRow(
        app,
        if (kind == VodKind.Series) w.library.top10Series else w.library.top10Movies,
        top10,
        ranked = true,
        onFocus = { focused.value = it to null },
    )
}

// Shows the focused title, or the first one of the page when nothing has focus yet.
private fun showFocusedOrFirst(
    app: AppState,
    titles: List<VodItem>,
    focused: MutableState<VodItem?>,
) {
    // Stays null when nothing has focus and the page has no titles.
    app.showcase = focused.value ?: titles.firstOrNull()
}

private val titleKey: (VodItem) -> Any = { it.id }
