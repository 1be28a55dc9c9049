/*
 * Holds two email preference flags, ok and marketing, which both default to true.
 */
package com.fennotro.app.data.api

data class EmailPrefs(val ok: Boolean = true, val marketing: Boolean = true)
