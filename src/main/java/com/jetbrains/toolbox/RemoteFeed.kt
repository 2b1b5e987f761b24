/*
 * Holds the list of feed items as read from feed.json.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import kotlinx.serialization.Serializable

@Serializable
data class RemoteFeed(val items: List<RemoteFeedItem>)
