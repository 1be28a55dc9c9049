/*
 * Holds the GroupMessage a send returns; the message may be null.
 */
package com.fennotro.app.data.api

import com.fennotro.app.data.model.GroupMessage

data class SendGroupMessageResponse(val message: GroupMessage?)
