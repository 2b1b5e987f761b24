package compose.components.form

/** Body of the closing job: suspends in delayOnDismissRequest with the dismiss callback. */
internal class ClosingDismissDelay(
    private val onDismissRequest: () -> Unit,
) {
    /**
     * Runs inside the launched closing job, so cancelling that job also cancels this.
     */
    suspend operator fun invoke() {
        delayOnDismissRequest(onDismissRequest)
    }
}
