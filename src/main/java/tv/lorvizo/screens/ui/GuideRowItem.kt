/*
 * Renders one row of the guide's lazy list: a channel cell of width `cell`, then a lane of that
 * channel's programmes, both at the shared `ROW` height. One `GuideRowItem` holds the state shared
 * by every row, namely the timeline window (`from`, `span`), the pixel scale, the keyed programme,
 * the `glide` animation, the clock and the hover state. The lazy list calls `invoke` with each
 * index. Each call reads that channel's programmes from the catalog's guide flow and hands them to
 * `Lane`.
 */
package tv.lorvizo.screens.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import tv.lorvizo.source.SourceProgramme

/** The height of one guide row. */
internal val ROW = 60.dp

/**
 * Content of one row in the guide's lazy list: the channel cell followed by
 * the channel's programme lane.
 */
internal class GuideRowItem(
    private val items: List<AppState.LiveRow>,
    private val cell: Dp,
    private val app: AppState,
    private val from: Long,
    private val span: Long,
    private val laneWidth: Float,
    private val pxPerMin: Float,
    private val keyed: Pair<AppState.LiveRow, SourceProgramme>?,
    private val glide: Animatable<Float, AnimationVector1D>,
    private val now: MutableLongState,
    private val hoveredProgramme: MutableState<SourceProgramme?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // `index` must be within `items`, or this throws.
        val item = items[index]
        // Collecting the flow here makes the row recompose whenever the catalog emits a new guide.
        val guide by item.catalog.guide.collectAsState()
        Row(
            Modifier.fillMaxWidth().height(ROW).padding(vertical = 1.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.width(cell).fillMaxHeight().padding(horizontal = 6.dp), Alignment.TopStart) {
                ChannelRow(app, item, true)
            }
            // A channel with no entry in the guide gets an empty list, so its lane draws no
            // programmes.
            val progs = guide[item.channel.id].orEmpty()
            // The keyed programme only applies to the row it belongs to.
            val exp = keyed?.takeIf { it.first.key == item.key }?.second
            // Keyed on `glide`, so the same callback instance is reused until a different
            // `Animatable` is passed in.
            val onHover = remember(glide) {
                { programme: SourceProgramme? ->
                    if (!glide.isRunning) {
                        // Hovers reported while `glide` is running are dropped and not replayed
                        // when it stops.
                        hoveredProgramme.value = programme
                    }
                }
            }
            // `now.longValue` is read during composition, so every change to the shared clock
            // recomposes this row.
            Lane(
                app,
                item,
                progs,
                from,
                span,
                now.longValue,
                laneWidth,
                pxPerMin,
                exp,
                onHover,
            )
        }
    }
}
