/*
 * Wraps a nullable list of model GroupMessage items, with no default, so callers must pass it
 * explicitly.
 */
package com.fennotro.app.data.api

import com.fennotro.app.data.model.GroupMessage

data class GroupMessagesResponse(val messages: List<GroupMessage>?)
