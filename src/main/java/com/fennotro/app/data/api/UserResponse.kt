/*
 * Wraps an optional PeerInfo; user has no default, so callers must pass it, even as null.
 */
package com.fennotro.app.data.api

import com.fennotro.app.data.model.PeerInfo

data class UserResponse(val user: PeerInfo?)
