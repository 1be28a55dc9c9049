/*
 * Wraps the blocked list, which defaults to null rather than empty, so readers must handle null.
 */
package com.fennotro.app.data.api

data class BlocksResponse(val blocked: List<BlockedUser>? = null)
