package com.fennotro.app.data.api

import com.fennotro.app.data.model.Group

/** The group plus YOUR role in it. */
data class GroupResponse(
    val group: Group?,
    val my_role: String? = null,
)
