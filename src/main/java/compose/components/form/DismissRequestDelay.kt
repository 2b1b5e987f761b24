package compose.components.form

/** Suspends in delayOnDismissRequest with the dismiss callback. */
internal class DismissRequestDelay(
    private val onDismissRequest: () -> Unit,
) {
    /**
     * Callers resume only after delayOnDismissRequest returns or their coroutine is cancelled.
     */
    suspend operator fun invoke() {
        delayOnDismissRequest(onDismissRequest)
    }
}
