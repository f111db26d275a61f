/*
 * Pairs an integer channelId with a Long updatedAt, both mutable.
 */
package com.sydedex.database.entity

data class ChannelInfo(
    var channelId: Int,
    var updatedAt: Long,
)
