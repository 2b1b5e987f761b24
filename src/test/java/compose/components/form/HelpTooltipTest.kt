/*
 * Drives HelpTooltip with a mouse on a manually advanced clock and checks when the tooltip node
 * exists as the pointer enters and leaves the help text and the tooltip. Each test starts with the
 * pointer already over the help text, so the open delay is running. The last test calls the job
 * helpers directly in a coroutine test scope.
 */
package compose.components.form

import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performMouseInput
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class HelpTooltipTest {
    @get:Rule
    val rule = createComposeRule()

    @Before
    fun setUp() {
        // With this off, the clock moves only through advance, so each delay is crossed at a
        // chosen moment.
        rule.mainClock.autoAdvance = false
        rule.setContent { HelpTooltip(tooltip = { BasicText("Tip") }) { BasicText("Help") } }
        rule.onNodeWithText("Help").performMouseInput { enter(center) }
    }

    private fun advance(millis: Long) = rule.mainClock.advanceTimeBy(millis)

    @Test
    fun `hovering opens the tooltip after the open delay, and leaving closes it after the dismiss delay`() {
        // 450 ms into the 500 ms open delay the tooltip is absent; 100 ms more, at 550 ms, it
        // shows.
        advance(OPEN_REQUEST_DELAY_MILLIS - 50)
        rule.onNodeWithText("Tip").assertDoesNotExist()
        advance(100)
        rule.onNodeWithText("Tip").assertExists()
        rule.onNodeWithText("Help").performMouseInput { exit() }
        // The close waits 300 ms: at 250 ms the tooltip is still shown, and at 350 ms it is gone.
        advance(DISMISS_REQUEST_DELAY_MILLIS - 50)
        rule.onNodeWithText("Tip").assertExists()
        advance(100)
        rule.onNodeWithText("Tip").assertDoesNotExist()
    }

    @Test
    fun `reaching the tooltip in time cancels the pending close, and leaving it closes it`() {
        advance(OPEN_REQUEST_DELAY_MILLIS + 50)
        // The tooltip lies right of the help text, so this leaves the help text, starting a close,
        // and enters the tooltip.
        rule.onNodeWithText("Tip").performMouseInput { moveTo(center) }
        advance(DISMISS_REQUEST_DELAY_MILLIS + 50)
        rule.onNodeWithText("Tip").assertExists()
        rule.onNodeWithText("Tip").performMouseInput { exit() }
        advance(DISMISS_REQUEST_DELAY_MILLIS + 50)
        rule.onNodeWithText("Tip").assertDoesNotExist()
    }

    @Test
    fun `a close requested while another is pending is cancelled with it when the pointer reaches the tooltip`() {
        advance(OPEN_REQUEST_DELAY_MILLIS + 50)
        // Enters and leaves the tooltip, returns over the help text, then reaches the tooltip
        // again, so more than one close is requested.
        rule.onNodeWithText("Tip").performMouseInput { moveTo(center); exit() }
        rule.onNodeWithText("Help").performMouseInput { moveTo(center) }
        rule.onNodeWithText("Tip").performMouseInput { moveTo(center) }
        advance(DISMISS_REQUEST_DELAY_MILLIS + 50)
        rule.onNodeWithText("Tip").assertExists()
    }

    @Test
    fun `an open request cancels every pending closing job, not only the newest`() = runTest {
        val closingJob = Ref.ObjectRef<Job?>()
        var open = true
        // Launches two closes into one reference before the open request.
        val launcher = ClosingJobLauncher(closingJob, this) { open = false }
        launcher()
        launcher()
        OpenRequestAction(closingJob) { open = true }()
        advanceUntilIdle()
        assertTrue(open)
    }
}
