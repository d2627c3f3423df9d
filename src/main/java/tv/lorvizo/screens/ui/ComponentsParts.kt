package tv.lorvizo.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/// Ring drawn by [LoadingMark]: a sweep gradient that runs from transparent
/// into the brand colours, inset by half the stroke so it stays inside the canvas.
private fun DrawScope.drawLoadingMarkArc() {
  // Stroke width is 12% of the shorter side. On a 100×80 canvas w is 9.6, so the arc is inset 4.8
  // and sized 90.4×70.4, which keeps the centred stroke inside the bounds.
  val w = size.minDimension * 0.12f
  // Transparent comes first, so the ring fades in from the 0° start angle.
  val sweep = Brush.sweepGradient(
    colors = listOf(Color.Transparent) + Hq.Brand.colors,
    center = center,
  )
  drawArc(
    brush = sweep,
    startAngle = 0f,
    sweepAngle = 360f,
    useCenter = false,
    topLeft = Offset(w / 2, w / 2),
    size = Size(size.width - w, size.height - w),
    style = Stroke(width = w),
  )
}

/// Panel body of [HqMenu]: routes preview key events through `keyOwner`,
/// bounds its width, optionally caps its height and scrolls, and lays out
/// `content` in a padded column on the raised panel surface.
@Composable
internal fun HqMenuContent(
  keyOwner: (KeyEvent) -> Boolean,
  maxWidth: Dp,
  scroll: Boolean,
  content: @Composable ColumnScope.() -> Unit,
) {
  // The handler is remembered per keyOwner, so the same instance survives recompositions.
  // Returning true stops the event before children see it.
  val modifier = Modifier
    .onPreviewKeyEvent(remember(keyOwner) { { e: KeyEvent -> keyOwner(e) } })
    .widthIn(min = 220.dp, max = maxWidth)
    .then(if (scroll) Modifier.heightIn(max = 760.dp) else Modifier)
    .shadow(elevation = 24.dp, shape = Hq.Shapes.panel)
    .background(Hq.Colors.surfaceRaised, Hq.Shapes.panel)
    .border(1.dp, Hq.Colors.hairline, Hq.Shapes.panel)
    .then(if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier)
  Column(modifier = modifier.padding(6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    content()
  }
}

/// Effect body of [Modal]: resets the hint host's shown state when the modal appears.
internal fun DisposableEffectScope.modalHintEffect(host: HintController?): DisposableEffectResult {
  // The shown state is cleared both on entry and on dispose. A null host skips both.
  host?.clearShown()
  return onDispose {
    host?.clearShown()
  }
}

/// Effect body of [TextPrompt]: counts the prompt as an open text entry while it is shown.
private fun DisposableEffectScope.textEntryOpenEffect(): DisposableEffectResult {
  // Each increment is paired with a decrement in onDispose, so the count tracks the prompts
  // currently in composition.
  TextEntry.open += 1
  return onDispose {
    TextEntry.open -= 1
  }
}

/// Keyboard "done" action of [TextPrompt]: hands the current text to `onDone`.
private fun KeyboardActionScope.submitText(onDone: (String) -> Unit, text: MutableState<String>) {
  onDone(text.value)
}

/// Value-change handler of [TextPrompt]'s field.
private fun updateText(text: MutableState<String>, it: String) {
  text.value = it
}
