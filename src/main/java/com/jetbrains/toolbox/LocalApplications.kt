/*
 * Keeps the installed applications in a state flow and hands each install, uninstall, change and
 * refresh to every handler in turn, awaiting each one. Install and change also record the new
 * build as the channel's last one, which getActiveItem later prefers.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.CopyOnWriteArrayList

/** The installed applications. Each install, uninstall, change and refresh is handed to every handler. */
class LocalApplications(
    installed: List<LocalFeedItem>,
    private val historyHolder: LocalApplicationsHistoryHolder,
    scope: CoroutineScope
) : CoroutineScope by scope {
    private val items = MutableStateFlow(installed)
    val localItems: StateFlow<List<LocalFeedItem>> = items
    val handlers = CopyOnWriteArrayList<ApplicationHandler>()

    suspend fun install(item: LocalFeedItem) {
        items.update { it + item }
        historyHolder.getHistory(item.channel).lastBuild = item.feedItem.build
        handlers.forEach { it.onApplicationInstalled(item, ActionProgress()) }
    }

    suspend fun uninstall(item: LocalFeedItem) {
        items.update { it - item }
        handlers.forEach { it.onApplicationUninstalled(item, ActionProgress()) }
    }

    suspend fun change(previous: LocalFeedItem, item: LocalFeedItem) {
        // Removes previous and adds item in one atomic update; minus on a list drops only the
        // first element equal to previous.
        items.update { it - previous + item }
        historyHolder.getHistory(item.channel).lastBuild = item.feedItem.build
        handlers.forEach { it.onApplicationChanged(item, previous, ActionProgress()) }
    }

    suspend fun refresh() {
        // Refresh passes no progress and walks the list as it stood when the loop began.
        for (item in localItems.value) handlers.forEach { it.onApplicationRefresh(item, null) }
    }
}
