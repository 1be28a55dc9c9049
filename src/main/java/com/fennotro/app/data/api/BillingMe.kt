package com.fennotro.app.data.api

/** Resumo dos planos e limites do usuário. */
data class BillingMe(
    val vip: Boolean = false,
    val vip_until: String? = null,
    val business: String? = null,
    val business_until: String? = null,
    val limits: BillingLimits? = null,
    val story_ghost: Boolean = false
)
