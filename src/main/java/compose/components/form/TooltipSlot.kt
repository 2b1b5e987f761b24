/*
 * Wraps the tooltip lambda; invoke must itself be composable to call it.
 */
package compose.components.form

import androidx.compose.runtime.Composable

/** Emits the tooltip composable. */
internal class TooltipSlot(
    private val tooltip: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        tooltip()
    }
}
