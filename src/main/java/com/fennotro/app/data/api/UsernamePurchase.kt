/*
 * Pairs a required product string with two required Double prices, price_brl and price_usd.
 */
package com.fennotro.app.data.api

data class UsernamePurchase(val product: String, val price_brl: Double, val price_usd: Double)
