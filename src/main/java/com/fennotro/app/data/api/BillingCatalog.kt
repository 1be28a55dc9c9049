package com.fennotro.app.data.api

/** Catálogo da loja: produtos, formas de pagamento e dados do usuário. */
data class BillingCatalog(
    val ok: Boolean = false,
    val currency: String = "brl",
    val pix: Boolean = false,
    val card: Boolean = false,
    val products: List<BillingProduct> = emptyList(),
    val me: BillingMe? = null
)
