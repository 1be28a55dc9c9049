/*
 * Holds one ICE candidate's string, media id and line index, each nullable.
 */
package com.fennotro.app.data.model

data class IceCandidateData(
    val candidate: String?,
    val sdpMid: String?,
    val sdpMLineIndex: Int?
)
