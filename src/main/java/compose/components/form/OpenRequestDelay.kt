package compose.components.form

/** Suspends in delayOnOpenRequest with the open callback. */
internal class OpenRequestDelay(
    private val onOpenRequest: () -> Unit,
) {
    /**
     * Suspending, so callers must run this from a coroutine or another suspend function.
     */
    suspend operator fun invoke() {
        delayOnOpenRequest(onOpenRequest)
    }
}
