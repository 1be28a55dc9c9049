/*
 * Holds an optional list of ICE server entries and an optional session id.
 */
package com.fennotro.app.data.api

data class IceServersResponse(
    val iceServers: List<IceServerConfig>? = null,
    val sessionId: String? = null,
)
