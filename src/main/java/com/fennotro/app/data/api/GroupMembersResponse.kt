package com.fennotro.app.data.api

/**
 * Wraps a member list that defaults to null, so callers must handle null as well as empty.
 */
data class GroupMembersResponse(val members: List<GroupMember>? = null)
