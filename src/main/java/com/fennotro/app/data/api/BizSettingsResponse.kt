/*
 * Wraps optional settings with ok, open_now and error; open_now defaults to true, unlike ok.
 */
package com.fennotro.app.data.api

data class BizSettingsResponse(val ok: Boolean = false, val settings: BizSettings? = null,
                               val open_now: Boolean = true, val error: String? = null)
