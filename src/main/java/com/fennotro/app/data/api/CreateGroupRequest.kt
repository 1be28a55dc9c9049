/*
 * Describes a new group: description defaults to empty and post_permission defaults to "all".
 */
package com.fennotro.app.data.api

data class CreateGroupRequest(val name: String, val description: String = "", val post_permission: String = "all")
