/*
 * Wraps a list of groups; groups may be null, which is not the same as an empty list.
 */
package com.fennotro.app.data.api

import com.fennotro.app.data.model.Group

data class GroupsResponse(val groups: List<Group>?)
