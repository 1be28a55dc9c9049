/*
 * Carries a group-creation result: a success flag, an optional created Group and an optional
 * error.
 */
package com.fennotro.app.data.api

import com.fennotro.app.data.model.Group

data class CreateGroupResponse(val ok: Boolean = false, val group: Group? = null, val error: String? = null)
