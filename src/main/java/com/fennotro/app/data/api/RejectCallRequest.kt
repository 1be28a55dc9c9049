/*
 * Carries the numeric user id in to; the call id is optional and defaults to null.
 */
package com.fennotro.app.data.api

data class RejectCallRequest(val to: Int, val callId: String? = null)
