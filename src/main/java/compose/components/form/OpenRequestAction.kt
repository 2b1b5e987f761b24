package compose.components.form

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

/** Cancels a pending closing job, then calls the open callback. */
internal class OpenRequestAction(
    private val closingJob: Ref.ObjectRef<Job?>,
    private val onOpenRequest: () -> Unit,
) {
    operator fun invoke() {
        // Null when no closing job exists; cancelling it first stops the closing job before
        // opening.
        closingJob.element?.cancel()
        onOpenRequest()
    }
}
