/*
 * Wraps one User that may be null, so callers must check it before use.
 */
package com.fennotro.app.data.api

import com.fennotro.app.data.model.User

data class MeResponse(val user: User?)
