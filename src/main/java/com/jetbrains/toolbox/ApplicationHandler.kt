package com.jetbrains.toolbox

/** Called by [LocalApplications] for each installed application when it changes or is refreshed. */
abstract class ApplicationHandler {
    abstract val name: String

    abstract suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress)

    abstract suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?)

    abstract suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress)

    abstract suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?)
}
