package compose.components.form

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Places the tooltip to the right of the help content, so that it never lies under the pointer. */
private object BesideContent : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ) = IntOffset(anchorBounds.right, anchorBounds.top)
}

/**
 * Shows [helpContent] in a form. Hovering it opens [tooltip] after the open delay; leaving it, or
 * the tooltip, closes the tooltip after the dismiss delay, unless the pointer reaches the tooltip
 * first.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HelpTooltip(tooltip: @Composable () -> Unit, helpContent: @Composable () -> Unit) {
    var open by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val openingJob = remember { Ref.ObjectRef<Job?>() }
    val closingJob = remember { Ref.ObjectRef<Job?>() }
    Box(
        Modifier
            .onPointerEvent(PointerEventType.Enter) {
                openingJob.element = scope.launch { OpenRequestDelay { open = true }() }
            }
            .onPointerEvent(PointerEventType.Exit) {
                openingJob.element?.cancel()
                closingJob.element?.cancel()
                // Kept as the closing job, so that reaching the tooltip in time cancels it.
                closingJob.element = scope.launch { DismissRequestDelay { open = false }() }
            }
    ) {
        HelpContentSlot(helpContent)()
        if (open) {
            Popup(BesideContent) {
                Box(
                    Modifier
                        .onPointerEvent(PointerEventType.Enter) { OpenRequestAction(closingJob) { open = true }() }
                        .onPointerEvent(PointerEventType.Exit) { ClosingJobLauncher(closingJob, scope) { open = false }() }
                ) {
                    TooltipSlot(tooltip)()
                }
            }
        }
    }
}
