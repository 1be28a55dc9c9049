/*
 * Group update body with snake_case fields, each nullable and defaulting to null.
 */
package com.fennotro.app.data.api

data class UpdateGroupRequest(
    val name: String? = null,
    val description: String? = null,
    val post_permission: String? = null,
    val rules: String? = null,
    val is_public: Boolean? = null
)
