/*
 * Wraps a single required role string as one request payload object.
 */
package com.fennotro.app.data.api

data class UpdateRoleRequest(val role: String)
