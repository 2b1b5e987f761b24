package com.jetbrains.toolbox

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

@Serializable
data class ChannelSettings(val customName: String? = null)

/** Reads each channel's settings from channels/<channelId>.json in the program's data folder. */
class ChannelSettingsManager(private val dataDir: File) {
    fun loadChannelSettings(item: LocalFeedItem): ChannelSettings? =
        dataDir.resolve("channels/${item.channel.channelId}.json").takeIf { it.isFile }
            ?.let { Json.decodeFromString<ChannelSettings>(it.readText()) }
}
