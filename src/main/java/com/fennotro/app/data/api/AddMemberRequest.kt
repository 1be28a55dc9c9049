/*
 * Request body holding one user_id, serialized under that exact JSON key.
 */
package com.fennotro.app.data.api

data class AddMemberRequest(val user_id: Int)
