package compose.components.form

import kotlinx.coroutines.delay

internal const val OPEN_REQUEST_DELAY_MILLIS = 500L
internal const val DISMISS_REQUEST_DELAY_MILLIS = 300L

/** Waits the open delay, then calls [onOpenRequest]; cancelled while waiting, it calls nothing. */
internal suspend fun delayOnOpenRequest(onOpenRequest: () -> Unit) {
    delay(OPEN_REQUEST_DELAY_MILLIS)
    onOpenRequest()
}

/** Waits the dismiss delay, then calls [onDismissRequest]; cancelled while waiting, it calls nothing. */
internal suspend fun delayOnDismissRequest(onDismissRequest: () -> Unit) {
    delay(DISMISS_REQUEST_DELAY_MILLIS)
    onDismissRequest()
}
