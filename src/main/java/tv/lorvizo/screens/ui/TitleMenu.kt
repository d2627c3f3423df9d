/*
 * Builds the context menu shown for a title and holds the shared routing and menu-closing logic
 * for VOD groups. It also holds small accessors that read or write Compose state holders for the
 * VOD page, groups sidebar, browse, category and details pages. Callers pass their state objects
 * to these accessors instead of reading `.value` themselves. `groupsSidebarOpen` routes to a
 * group's category and may stop first at a PIN prompt. The menu and group helpers take an `owned`
 * check and consult it again before acting.
 */
package tv.lorvizo.screens.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import tv.lorvizo.account.Art
import tv.lorvizo.screens.data.Catalog
import tv.lorvizo.screens.data.Library
import tv.lorvizo.source.VodCategory
import tv.lorvizo.source.VodEpisode
import tv.lorvizo.source.VodGroups
import tv.lorvizo.source.VodItem
import tv.lorvizo.source.VodKind
import tv.lorvizo.source.VodSeason
import tv.lorvizo.tmdb.CastMember
import tv.lorvizo.words.w

/** The context menu of a title, shown at [at]; it knows the title's category when the catalog has it. */
@Composable
fun TitleMenu(app: AppState, item: VodItem, at: IntOffset, onDismiss: () -> Unit) {
	// The category is null when no catalog category has the item's `categoryId`, so
	// `TitleMenuContent` must handle a missing category.
	val category = app.catalog.vodCategories.value.firstOrNull { it.id == item.categoryId }
	// The same `onDismiss` goes to both the menu shell and its content, so either one can close
	// the menu.
	HqMenu(at, onDismiss) {
		TitleMenuContent(item, app, category, onDismiss)
	}
}

/**
 * These use `floatValue`, which reads and writes a primitive float without boxing it.
 */
internal fun vodPageRawGet(raw: MutableFloatState): Float = raw.floatValue
internal fun vodPageRawSet(raw: MutableFloatState, value: Float) { raw.floatValue = value }
internal fun vodPageWasGet(was: MutableFloatState): Float = was.floatValue
internal fun vodPageWasSet(was: MutableFloatState, value: Float) { was.floatValue = value }

/**
 * Each sidebar accessor only unwraps or replaces one state value, and null passes through
 * unchanged.
 */
private fun groupsSidebarLoaded(
	loaded: State<Map<String, List<VodItem>>>,
): Map<String, List<VodItem>> = loaded.value

private fun groupsSidebarCategories(
	categories: State<List<VodCategory>>,
): List<VodCategory> = categories.value

private fun groupsSidebarMenuGet(
	menu: MutableState<Pair<VodGroups.Group, IntOffset>?>,
): Pair<VodGroups.Group, IntOffset>? = menu.value

private fun groupsSidebarMenuSet(
	menu: MutableState<Pair<VodGroups.Group, IntOffset>?>,
	value: Pair<VodGroups.Group, IntOffset>?,
) {
	menu.value = value
}

private fun groupsSidebarRenamingGet(
	renaming: MutableState<VodGroups.Group?>,
): VodGroups.Group? = renaming.value

private fun groupsSidebarRenamingSet(
	renaming: MutableState<VodGroups.Group?>,
	value: VodGroups.Group?,
) {
	renaming.value = value
}

/** Opens a group's category, asking for the PIN first when the group is locked and not yet unlocked. */
internal fun groupsSidebarOpen(
	owned: () -> Boolean,
	catalog: Catalog,
	kind: VodKind,
	app: AppState,
	id: String,
) {
	// When `owned` returns false, nothing is looked up, prompted or routed.
	if (!owned()) return
	// Groups are rebuilt with the current marks and lock-out flag. An id that matches none of them
	// makes the call return silently.
	val group = catalog.groups(kind, marks = app.vodMarks(kind), lockedOut = app.limits.lockedOut)
		.firstOrNull { it.id == id } ?: return
	// A PIN is asked only when all three hold: the group is locked, a PIN is set, and the group's
	// key is not yet unlocked. For example, a group with id 7 is checked as "vod:7".
	val pin = group.locked && app.parental.state.hasPin &&
		"vod:${group.id}" !in app.unlocked
	if (pin) {
		// The check returns a message for the prompt, or null when accepted. `owned` is checked
		// again because the answer can arrive later. A null result from `unlockVodGroup` means
		// success, and the page is routed only if it is still owned.
		app.askPin = AppState.PinAsk(
			w.common.pinFor(group.title),
			check = { typed ->
				if (!owned()) w.common.tryAgain
				else app.unlockVodGroup(group.id, typed).also { wrong ->
					if (wrong == null && owned()) app.route(kind, VodRoute.Category(group.id, group.title))
				}
			},
		)
	} else app.route(kind, VodRoute.Category(group.id, group.title))
}

/**
 * Joins the scope's source, the kind's enum name and the id with slashes. For example, source s1,
 * kind name K and id 42 give "s1/K/42".
 */
internal fun groupsSidebarQualified(
	scope: AppState.GroupScope,
	kind: VodKind,
	id: String,
): String = "${scope.source}/${kind.name}/$id"
/**
 * The action runs only if `owned` holds when the lambda is called, but `onDismiss` always runs, so
 * the menu closes either way.
 */
internal fun vodGroupMenuDone(
	owned: () -> Boolean,
	onDismiss: () -> Unit,
	action: () -> Unit,
): () -> Unit = { if (owned()) action(); onDismiss() }

/**
 * Returns the bare number of dp in the height, dropping the `Dp` wrapper.
 */
private fun browseHeroHeight(heroH: State<Dp>): Float = heroH.value.value
internal fun browseLoaded(loaded: State<Map<String, List<VodItem>>>): Map<String, List<VodItem>> = loaded.value
private fun browseCategories(categories: State<List<VodCategory>>): List<VodCategory> = categories.value
private fun browseCandidates(candidates: State<Map<VodKind, List<VodItem>>>): Map<VodKind, List<VodItem>> = candidates.value
/**
 * The focused pair is the item together with a `String`, stored and returned as given.
 */
private fun browseFocusedGet(focused: MutableState<Pair<VodItem, String>?>): Pair<VodItem, String>? = focused.value
internal fun browseFocusedSet(focused: MutableState<Pair<VodItem, String>?>, value: Pair<VodItem, String>?) { focused.value = value }
internal fun browseMenuGet(menu: MutableState<Pair<Library.Place, IntOffset>?>): Pair<Library.Place, IntOffset>? = menu.value
internal fun browseMenuSet(menu: MutableState<Pair<Library.Place, IntOffset>?>, value: Pair<Library.Place, IntOffset>?) { menu.value = value }
private fun browseTurnedAway(turnedAway: State<Boolean>): Boolean = turnedAway.value

/**
 * The category page reads its loaded map the same way the browse page does.
 */
private fun categoryPageLoaded(loaded: State<Map<String, List<VodItem>>>): Map<String, List<VodItem>> = loaded.value

private fun categoryPageFocusedGet(focused: MutableState<VodItem?>): VodItem? = focused.value
internal fun categoryPageFocusedSet(focused: MutableState<VodItem?>, value: VodItem?) { focused.value = value }
internal fun categoryPageMenuGet(menu: MutableState<Pair<VodItem, IntOffset>?>): Pair<VodItem, IntOffset>? = menu.value
internal fun categoryPageMenuSet(menu: MutableState<Pair<VodItem, IntOffset>?>, value: Pair<VodItem, IntOffset>?) { menu.value = value }

/**
 * The details accessors hand back or replace each state value as is, nulls included.
 */
private fun detailsPageFull(full: State<tv.lorvizo.source.VodItem>): tv.lorvizo.source.VodItem = full.value
private fun detailsPageArt(art: State<tv.lorvizo.account.Art?>): tv.lorvizo.account.Art? = art.value
private fun detailsPagePersonGet(person: MutableState<CastMember?>): CastMember? = person.value
private fun detailsPagePersonSet(person: MutableState<CastMember?>, value: CastMember?) { person.value = value }
private fun detailsPageSeasonsGet(seasons: MutableState<List<VodSeason>?>): List<VodSeason>? = seasons.value
private fun detailsPageSeasonsSet(seasons: MutableState<List<VodSeason>?>, value: List<VodSeason>?) { seasons.value = value }
private fun detailsPageSeasonGet(season: MutableState<VodSeason?>): VodSeason? = season.value
private fun detailsPageSeasonSet(season: MutableState<VodSeason?>, value: VodSeason?) { season.value = value }
internal fun detailsPageEpisodesGet(episodes: MutableState<Map<String, List<VodEpisode>>?>): Map<String, List<VodEpisode>>? = episodes.value
private fun detailsPageEpisodesSet(episodes: MutableState<Map<String, List<VodEpisode>>?>, value: Map<String, List<VodEpisode>>?) { episodes.value = value }
private fun detailsPageErrorGet(error: MutableState<String?>): String? = error.value
private fun detailsPageErrorSet(error: MutableState<String?>, value: String?) { error.value = value }
