/*
 * Immutable pair of the enabled flag and price_brl for a group's paid settings.
 */
package com.fennotro.app.data.api

data class GroupPaidUpdate(val enabled: Boolean, val price_brl: Double)
