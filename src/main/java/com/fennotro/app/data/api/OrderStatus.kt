/*
 * Built without arguments, it gives ok false, status "pending" and no product.
 */
package com.fennotro.app.data.api

data class OrderStatus(val ok: Boolean = false, val status: String = "pending", val product: String? = null)
