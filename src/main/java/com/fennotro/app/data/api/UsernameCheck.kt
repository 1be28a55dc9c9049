/*
 * Reports ok, valid and available flags, each defaulting false, plus an optional purchase
 * defaulting to null.
 */
package com.fennotro.app.data.api

data class UsernameCheck(
    val ok: Boolean = false,
    val valid: Boolean = false,
    val available: Boolean = false,
    val purchase: UsernamePurchase? = null,
)
