/*
 * Holds a mutable integer id and a nullable name, compared by value.
 */
package com.sydedex.database.entity

data class ChannelFilter(
    var id: Int,
    var name: String?
)
