/*
 * Builds the program from the data folder: installed items from local.json, a feed reloaded from
 * feed.json, and the Windows file associations updater as the one handler, then refreshes once.
 * The feed's reload loop runs in runBlocking's scope, so main does not return on its own.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger
import java.io.File

/** Runs the handlers over the installed items in the data folder [args] names, until stopped. */
fun main(args: Array<String>) = runBlocking {
    val dataDir = File(args[0])
    val items = Json.decodeFromString<List<LocalFeedItem>>(dataDir.resolve("local.json").readText())
    Logger.info { "Loaded ${items.size} installed item(s) from $dataDir: $items" }
    val historyHolder = LocalApplicationsHistoryHolder()
    val remotes = RemoteApplicationsAccess(dataDir.resolve("feed.json"), this)
    Logger.info { "Loaded the feed: ${remotes.remoteFeed.value.items.size} item(s)" }
    val locals = LocalApplications(items, historyHolder, this)
    locals.handlers += WindowsFileAssociationsUpdater(ChannelSettingsManager(dataDir), historyHolder, remotes, locals)
    Logger.info { "Running handlers: ${locals.handlers.joinToString { it.name }}" }
    locals.refresh()
}
