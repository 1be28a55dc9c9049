/*
 * Carries message content addressed to the numeric user id held in to.
 */
package com.fennotro.app.data.api

data class PvSendRequest(val to: Int, val content: String)
