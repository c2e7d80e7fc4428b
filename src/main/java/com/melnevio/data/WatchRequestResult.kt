/*
 * Carries a watch request's outcome as optional error text plus added, duplicate and invalid
 * counts.
 */
package com.melnevio.data

data class WatchRequestResult(
    val error: String?,
    val added: Int,
    val duplicate: Int,
    val invalid: Int,
)
