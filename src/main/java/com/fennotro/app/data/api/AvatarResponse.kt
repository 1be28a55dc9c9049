/*
 * Holds the avatar URL from a response, which may be null.
 */
package com.fennotro.app.data.api

data class AvatarResponse(
    val avatar_url: String?
)
