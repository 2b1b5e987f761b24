/*
 * Wraps a composable lambda so callers emit help content by invoking this object.
 */
package compose.components.form

import androidx.compose.runtime.Composable

/** Emits the help content composable. */
internal class HelpContentSlot(
    private val helpContent: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        helpContent()
    }
}
