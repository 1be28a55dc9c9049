/*
 * Wraps a nullable list of SearchUser results; it has no default, so readers must handle null.
 */
package com.fennotro.app.data.api

data class SearchResponse(
    val results: List<SearchUser>?
)
