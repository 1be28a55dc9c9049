/*
 * Carries a push token together with its platform name; neither string may be null.
 */
package com.fennotro.app.data.api

data class PushTokenRequest(val token: String, val platform: String)
