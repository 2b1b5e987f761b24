/*
 * Exposes the feed as a state flow that is read once at construction and then read again from the
 * same file after each interval, in an endless loop in the given scope.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import java.io.File

const val REMOTE_FEED_RELOAD_INTERVAL_MILLIS = 60_000L

/** The remote feed, loaded from [feedFile] and read again in [scope] every reload interval. */
class RemoteApplicationsAccess(private val feedFile: File, scope: CoroutineScope) {
    /**
     * load runs here in the constructor, so feedFile must exist and parse before this object is
     * built.
     */
    private val feed = MutableStateFlow(load())
    val remoteFeed: StateFlow<RemoteFeed> = feed

    init {
        scope.launch {
            while (true) {
                delay(REMOTE_FEED_RELOAD_INTERVAL_MILLIS)
                feed.value = load()
            }
        }
    }

    private fun load(): RemoteFeed = Json.decodeFromString(feedFile.readText())
}
