/*
 * Describes a checkout order: product and method are required, while username and group_id are
 * optional and default to null.
 */
package com.fennotro.app.data.api

data class CheckoutRequest(val product: String, val method: String, val username: String? = null, val group_id: Int? = null)
