/*
 * Request body that carries the text of a broadcast.
 */
package com.fennotro.app.data.api

data class BroadcastRequest(val text: String)
