package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap

/** Which build a channel was installed or changed to last. */
class LocalApplicationsHistory {
    @Volatile
    var lastBuild: String? = null

    /** The installed item of the last build, else the last one of [lfis]. */
    fun getActiveItem(lfis: List<LocalFeedItem>): LocalFeedItem =
        lfis.lastOrNull { it.feedItem.build == lastBuild } ?: lfis.last()
}

class LocalApplicationsHistoryHolder {
    private val histories = ConcurrentHashMap<Channel, LocalApplicationsHistory>()

    fun getHistory(channel: Channel): LocalApplicationsHistory =
        histories.getOrPut(channel) { LocalApplicationsHistory() }
}
