package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import kotlinx.serialization.Serializable

@Serializable
data class Channel(val channelId: String)

/** An installed application: the feed entry it was installed from, where it lives and its channel. */
@Serializable
data class LocalFeedItem(val feedItem: RemoteFeedItem, val installDir: String, val channel: Channel) {
    override fun toString() = "${feedItem.name} ${feedItem.version} (${feedItem.build}) in $installDir"
}
