/*
 * Carries a single Long message id, last_msg_id, with no default value.
 */
package com.fennotro.app.data.api

data class MarkGroupReadRequest(val last_msg_id: Long)
