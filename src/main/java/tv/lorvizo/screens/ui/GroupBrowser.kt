/*
 * Shows a filterable, expand-in-place folder tree of group entries for key and pointer navigation,
 * and keeps keyboard focus on a remembered cursor row. GroupBrowser gets its tree state from
 * app.groupBrowser(scope) and registers Back and Enter handlers through app.ownGroupKeys for as
 * long as app, scope, role, catalog and config stay the same. It then draws a filter field, a
 * count line and a lazy list of folder and leaf rows. Focusing a row moves the tree's cursor and,
 * for a leaf, calls onChoose, while OK goes through groupBrowserEnter. groupBrowserFocusCursor
 * runs a coroutine stored on a GroupFocusIntent that scrolls with revealRow, waits one frame and
 * requests focus, re-checking permission at each step.
 */
package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.State
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.lorvizo.controls.Hint
import tv.lorvizo.lineup.GroupFolders
import tv.lorvizo.screens.compat.ListScrollbar
import tv.lorvizo.screens.compat.formatInWords
import tv.lorvizo.screens.compat.onPointerEvent
import tv.lorvizo.words.W

/**
 * A group browser: a searchable, expand-in-place folder tree of [entries].
 *
 * OK on a folder toggles it, on a leaf it calls [onEnter]; Back steps out through the tree
 * while the keys are owned by this browser.
 *
 * [contextOwned] is sampled on every decision, so the browser stays inert once its context
 * has moved on. [blocked] makes it inert as well.
 *
 * @param active whether this browser is the panel currently being navigated; becoming
 *   active focuses the cursor when input is allowed.
 * @param enabled `false` leaves the browser inert.
 * @param onEnter activates a leaf; defaults to [onChoose].
 */
@Composable
fun GroupBrowser(
    app: AppState,
    scope: AppState.GroupScope,
    role: String,
    entries: List<GroupFolders.Entry<String>>,
    selectedKey: String?, hint: String,
    active: Boolean,
    enabled: Boolean = true,
    contextOwned: () -> Boolean = { true },
    blocked: () -> Boolean = { false },
    modifier: Modifier = Modifier,
    onFocused: () -> Unit = {},
    onChoose: (String) -> Unit,
    onEnter: (String) -> Unit = onChoose,
    onLeave: () -> Unit = {},
    rowModifier: @Composable (String) -> Modifier = { Modifier },
    leafOverlay: @Composable (String) -> Unit = {},
    leafMore: (String) -> Boolean = { true },
    leafOk: (String) -> String = { W.controls.open },
    leaf: @Composable RowScope.(String, String) -> Unit
) {
    // Remembered per app and scope, so recomposition keeps the same tree and a new scope gets a
    // fresh one from the app.
    val tree = remember(app, scope) { app.groupBrowser(scope) }
    val catalog = app.catalog
    val config = app.config
    // Captures catalog and config as they are now: once the app's catalog is replaced (identity
    // check) or its config changes, this lambda returns false until recomposition builds a new
    // one, and it also fails once this scope is no longer the app's current scope for its kind.
    val technically = remember(app, scope, catalog, config, contextOwned) {
        {
            app.groupScope(scope.kind) == scope && app.catalog === catalog && app.config == config &&
                contextOwned()
        }
    }
    // Updated states let lambdas created once, in effects and actions, read the latest parameters.
    val nowActive by rememberUpdatedState(active)
    val nowEnabled by rememberUpdatedState(enabled)
    val allowed = remember(technically, nowEnabled, blocked, app) {
        { technically() && nowEnabled && !blocked() && !app.groupFocusBlocked() }
    }
    val chooseState = rememberUpdatedState(onChoose)
    val choose by chooseState
    val nowEnter = rememberUpdatedState(onEnter)
    val leave by rememberUpdatedState(onLeave)
    val focusedState = rememberUpdatedState(onFocused)
    val focused by focusedState
    // key(scope) gives each scope its own LazyListState, so a scroll position never carries over
    // to another scope.
    val list = key(scope) { rememberLazyListState() }
    // Maps each composed row's cursor to its FocusRequester; row effects add and remove entries as
    // rows enter and leave composition.
    val nodes = remember(scope) { mutableMapOf<GroupBrowserState.Cursor, FocusRequester>() }
    val body = remember(scope) { FocusRequester() }
    val field = remember(scope) { FocusRequester() }
    // Kept as State objects because the focus helpers read .value at every check rather than a
    // value captured earlier.
    val fieldFocused = remember(scope) { mutableStateOf(false) }
    var inField by fieldFocused
    val clearFocused = remember(scope) { mutableStateOf(false) }
    var inClear by clearFocused
    // True while any child of the panel has focus, which keeps the keys owned even when active is
    // false.
    var panelLive by remember(scope) { mutableStateOf(false) }
    val coroutine = rememberCoroutineScope()
    val focusIntent = remember(scope, role) { GroupFocusIntent() }

    fun focusCursor(fromField: Boolean = false) =
        groupBrowserFocusCursor(tree, focusIntent, coroutine, allowed, fieldFocused, clearFocused, list, nodes, body, fromField)

    fun enter() =
        groupBrowserEnter(tree, focusIntent, coroutine, allowed, fieldFocused, clearFocused, list, nodes, body, nowEnter)

    // A fresh identity token for each registration, keyed exactly like the effect below.
    val owner = remember(app, scope, role, catalog, config) { Any() }
    DisposableEffect(app, scope, role, catalog, config) {
        // The returned release function is called on dispose; the liveness predicate keeps the
        // handlers live while the browser is enabled and either active or holding focus.
        val releaseKeys = app.ownGroupKeys(owner, technically, { nowEnabled && (nowActive || panelLive) }, {
            when {
                // Modal ownership wins before any navigation target is consulted.
                blocked() -> true
                // Short-circuiting means tree.back() runs only when input is allowed and neither
                // the field nor the clear button has focus; if it makes no step, false lets Back
                // go on to other handlers.
                allowed() && !inField && !inClear && tree.back() -> {
                    focusCursor()
                    true
                }
                else -> false
            }
        }, { event: KeyEvent ->
            when {
                !technically() || blocked() -> false
                // While the field or the clear button has focus, Enter belongs to them.
                inField || inClear -> false
                // Only KeyDown counts, so the release of the same press is not handled a second
                // time.
                event.type != KeyEventType.KeyDown -> false
                event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                    if (allowed() && tree.focused != null) {
                        enter()
                        true
                    } else false
                }
                else -> false
            }
        })
        // Pending focus work is cancelled before the keys are released.
        onDispose {
            focusIntent.cancel()
            releaseKeys()
        }
    }
    // Keyed without catalog and config, so a catalog or config change alone does not touch the
    // text-entry count; if the browser leaves while the field has focus, this keeps TextEntry.open
    // balanced, and clearing inField stops a second decrement.
    DisposableEffect(app, scope, role) {
        onDispose {
            focusIntent.cancel()
            if (inField) {
                TextEntry.open -= 1
                inField = false
            }
        }
    }
    // Keys are sampled at composition; once the browser is blocked, disabled or group focus is
    // blocked, any pending focus move is dropped.
    LaunchedEffect(blocked(), enabled, app.groupFocusBlocked()) {
        if (blocked() || !enabled || app.groupFocusBlocked()) focusIntent.cancel()
    }
    // After new entries or a new selection, the selected leaf is scrolled into view if it is among
    // the visible rows.
    LaunchedEffect(entries, selectedKey) {
        tree.update(entries, selectedKey)
        val index = tree.rows.indexOfFirst { it is GroupFolders.Leaf && it.entry.key == selectedKey }
        if (index >= 0) revealRow(list, index)
    }
    // A non-empty query jumps to the top of the results; clearing it expands back to the selection
    // and reveals that leaf, and revealRow ignores -1 when it is absent.
    LaunchedEffect(tree.query) {
        if (tree.query.isNotEmpty()) {
            list.scrollToItem(0, 0)
        } else {
            tree.revealSelection()
            val index = tree.rows.indexOfFirst { it is GroupFolders.Leaf && it.entry.key == selectedKey }
            revealRow(list, index)
        }
    }

    // Becoming active or enabled while input is allowed opens the tree down to the selection and
    // focuses the cursor.
    LaunchedEffect(active, enabled) {
        if (active && allowed()) {
            tree.revealSelection()
            focusCursor()
        }
    }

    val rows = tree.rows

    // A pointer press cancels pending focus, so a delayed keyboard focus cannot override the
    // pointer's target.
    Column(modifier.semantics { testTag = "groups-$role" }
        .onPointerEvent(PointerEventType.Press) { focusIntent.cancel() }
        .onFocusChanged { panelLive = it.hasFocus }) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).clip(Hq.Shapes.control).background(Hq.Colors.surface)
            .border(1.dp, Hq.Colors.hairline, Hq.Shapes.control)
            .padding(horizontal = 10.dp, vertical = 7.dp)) {
            // Placeholder drawn under the field only while the query is empty.
            if (tree.query.isEmpty()) Txt(hint, Hq.Type.callout, color = Hq.Colors.textTertiary)
            // Edits are dropped when input is not allowed; the field shows tree.query, so the text
            // stays as it was.
            BasicTextField(tree.query, {
                    if (allowed()) {
                        focusIntent.cancel()
                        tree.filter(it)
                    }
                }, Modifier.fillMaxWidth().focusRequester(field)
                .hinted(null)
                .semantics { contentDescription = hint }
                .onFocusChanged {
                    // Counting only on real transitions keeps TextEntry.open changing by exactly
                    // one each time focus enters or leaves.
                    if (it.isFocused != inField) {
                        if (it.isFocused) focusIntent.cancel()
                        TextEntry.open += if (it.isFocused) 1 else -1
                        inField = it.isFocused
                    }
                }
                // Escape, Down and Enter leave the field for the list cursor, or for the list
                // body when there is no cursor.
                .onPreviewKeyEvent { key->
                    if (key.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Any other key falls through to the text field.
                    if (key.key!=Key.Escape&&key.key!=Key.DirectionDown&&key.key!=Key.Enter&&key.key!=Key.NumPadEnter) return@onPreviewKeyEvent false
                    when {
                        tree.cursor==null -> {
                            focusIntent.cancel()
                            // runCatching because requestFocus throws when the requester is not
                            // attached to a composed focus target.
                            runCatching{body.requestFocus()}
                        }
                        else -> focusCursor(true)
                    }
                    // Consumed, so the field does not also act on Enter or Escape.
                    true
                },
                singleLine = true, textStyle = Hq.Type.body,
                cursorBrush = SolidColor(Hq.Colors.accent))
        }
        // The clear button exists only while there is a query, and its focus feeds inClear so the
        // Back and Enter handlers stand aside.
        if (tree.query.isNotEmpty()) Box(Modifier.onFocusChanged {
            if (it.hasFocus) focusIntent.cancel()
            inClear = it.hasFocus
        }) {
            // Clearing restores the unfiltered tree expanded to the selection and returns focus to
            // the field.
            IconButton(Icons.Rounded.Close, W.library.clear, {
                if (allowed()) {
                    tree.filter("")
                    tree.revealSelection()
                    field.requestFocus()
                }
            })
        }
        }
        // Both the raw count and its formatted text are passed to the count wording.
        val total = W.library.groupsCount(tree.count, formatInWords("%,d", tree.count))
        Txt(total, Hq.Type.caption, color = Hq.Colors.textTertiary,
            modifier = Modifier.padding(start = 4.dp, top = 5.dp, bottom = 4.dp))
        // Fallback focus target for the list; when it takes focus and a cursor exists, focus is
        // passed on to the cursor row.
        Box(Modifier.weight(1f).fillMaxWidth().focusRequester(body).onFocusChanged {
            if (it.isFocused && tree.cursor != null) focusCursor()
        }
            .focusable()) {
            LazyColumn(Modifier.fillMaxSize(), list,
                contentPadding = PaddingValues(bottom = 96.dp)
            ) {
                if (rows.isEmpty()) item {
                    Txt(
                        if (tree.query.isEmpty()) W.library.noGroupsHere else W.library.nothingFoundFor(tree.query),
                        Hq.Type.callout, Modifier.padding(10.dp), Hq.Colors.textTertiary, Int.MAX_VALUE
                    )
                }
                // Keys come from the tree's cursor token, so rows keep their remembered state
                // while the list is filtered or folders toggle.
                items(rows, key = { tree.token(it) }) { node ->
                    val cursor = tree.token(node)
                    val requester = remember(cursor) { FocusRequester() }
                    // remove(cursor, requester) removes the entry only while it still maps to this
                    // requester, so a newer row with the same cursor keeps its registration.
                    DisposableEffect(cursor, requester) {
                        nodes[cursor] = requester
                        onDispose { nodes.remove(cursor, requester) }
                    }
                    val row = Modifier
                        .fillMaxWidth()
                        .focusRequester(requester)
                        .onFocusChanged {
                            // Focus arriving while input is not allowed leaves the tree and the
                            // choice untouched.
                            if (!it.isFocused || !allowed()) return@onFocusChanged
                            focused()
                            tree.focus(node)
                            // Moving onto a leaf already chooses it; entering it is a separate
                            // step through OK or a tap.
                            if (node is GroupFolders.Leaf) choose(node.entry.value)
                        }
                        .focusable()
                    when (node) {
                        is GroupFolders.Folder -> {
                            // A tap runs the folder action built from the same permission check,
                            // tree, node and this row's requester.
                            val toggle = ToggleFolderAction(allowed, tree, node, requester, focusedState)
                            Row(row.pointerInput(node) { detectTapGestures { toggle() } }, verticalAlignment = Alignment.CenterVertically) {
                                Txt(node.name, Hq.Type.body)
                            }
                        }
                        is GroupFolders.Leaf -> {
                            val value = node.entry.value
                            // A click focuses the leaf and chooses it, as OK does.
                            val pick = LeafEnterAction(allowed, tree, node, requester, focusedState, chooseState)
                            Row(
                                rowModifier(value).then(row).hinted(Hint(leafOk(value)))
                                    .pointerInput(node) { detectTapGestures { pick() } },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                leaf(value, node.title)
                            }
                            // The overlay is drawn only for leaves that leafMore accepts.
                            if (leafMore(value)) leafOverlay(value)
                        }
                    }
                }
            }
            // Scrollbar drawn over the right edge of the list, following the same list state.
            ListScrollbar(list, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }
}

/** Reveals the row without centering it: scrolls only when it is not fully visible, keeping one row above. */
internal suspend fun revealRow(list: LazyListState, index: Int) {
    // A negative index means the row was not found, so nothing scrolls.
    if (index < 0) return
    val info = list.layoutInfo
    val visible = info.visibleItemsInfo.firstOrNull { it.index == index }
    // Returns without scrolling when the whole row lies inside the viewport.
    if (visible != null
        && visible.offset >= info.viewportStartOffset
        && visible.offset + visible.size <= info.viewportEndOffset) return
    // For index 5 this scrolls so item 4 is at the top and the target is second; for index 0 it
    // scrolls to item 0.
    list.scrollToItem((index - 1).coerceAtLeast(0), 0)
}

/**
 * Moves focus to the cursor's row once it is shown; [requests] holds the composed rows, [body]
 * takes focus when the row isn't composed. [fieldFocused] and [clearFocused] tell where local
 * focus is; [fromField] when the filter field handed focus over.
 */
internal fun groupBrowserFocusCursor(
    state: GroupBrowserState,
    focusIntent: GroupFocusIntent,
    coroutine: CoroutineScope,
    allowed: () -> Boolean,
    fieldFocused: State<Boolean>,
    clearFocused: State<Boolean>,
    list: LazyListState,
    requests: Map<GroupBrowserState.Cursor, FocusRequester>,
    body: FocusRequester,
    fromField: Boolean = false,
) {
    // The cursor is captured now; focus later lands on this cursor, even if the tree moves while
    // the coroutine is suspended.
    val cursor = state.cursor
    val request = focusIntent.request(cursor, state.query, fromField)

    // Ownership, query, cursor and local focus are re-read at every check.
    fun permitted() = allowed() &&
        focusIntent.permits(request, state.cursor, state.query, fieldFocused.value, clearFocused.value)

    // Stored as the intent's pending job, so cancelling the intent stops this focus move.
    focusIntent.pending = coroutine.launch {
        if (!permitted()) return@launch
        // The row is looked up by its token; if it is absent, no scroll happens and focus may
        // still fall to the body.
        val index = state.rows.indexOfFirst { state.token(it) == cursor }
        if (index >= 0) revealRow(list, index)
        if (!permitted()) return@launch
        // The row must exist before focus can land on it; wait for the next frame.
        withFrameNanos { }
        // Focus the cursor captured before suspension, never one chosen during it.
        if (permitted()) {
            // When the row is not composed, the body takes focus, and its own focus listener
            // passes focus on again when a cursor exists.
            runCatching { (requests[cursor] ?: body).requestFocus() }
        }
    }
}

/** OK on a folder toggles it and refocuses the cursor; on a leaf it enters the leaf's value. */
internal fun groupBrowserEnter(
    state: GroupBrowserState,
    focusIntent: GroupFocusIntent,
    coroutine: CoroutineScope,
    allowed: () -> Boolean,
    fieldFocused: State<Boolean>,
    clearFocused: State<Boolean>,
    list: LazyListState,
    requests: Map<GroupBrowserState.Cursor, FocusRequester>,
    body: FocusRequester,
    nowEnter: State<(String) -> Unit>,
) {
    when (val node = state.focused) {
        is GroupFolders.Folder -> {
            // Toggling changes the rows, so focus is requested again for the cursor once the new
            // rows exist.
            state.toggle(node)
            groupBrowserFocusCursor(state, focusIntent, coroutine, allowed, fieldFocused, clearFocused, list, requests, body)
        }
        is GroupFolders.Leaf -> nowEnter.value(node.entry.value)
        // With no focused node, OK does nothing.
        null -> Unit
    }
}
