/*
 * Carries a display name and bio, both required non-null strings, for a profile update.
 */
package com.fennotro.app.data.api

data class UpdateProfileRequest(
    val display_name: String,
    val bio: String,
)
