package compose.components.form

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Launches the closing coroutine in the given scope and keeps its job. */
internal class ClosingJobLauncher(
    private val closingJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val onDismissRequest: () -> Unit,
) {
    operator fun invoke() {
        // Only the latest job stays in the ref for OpenRequestAction to cancel, so an earlier one
        // is cancelled here. Cancelling scope also ends it.
        closingJob.element?.cancel()
        closingJob.element = scope.launch {
            ClosingDismissDelay(onDismissRequest).invoke()
        }
    }
}
