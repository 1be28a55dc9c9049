package com.fennotro.app.data.api

/** Item à venda no catálogo da loja. */
data class BillingProduct(
    val id: String,
    val kind: String,
    val name: String,
    val days: Int? = null,
    val plan: String? = null,
    val price: Double = 0.0
)
