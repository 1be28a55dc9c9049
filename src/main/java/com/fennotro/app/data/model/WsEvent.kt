/*
 * Defines a closed set of event variants, each holding its own payload; being sealed, a Kotlin
 * when over WsEvent can cover every case without an else branch.
 */
package com.fennotro.app.data.model

sealed class WsEvent {
    data class ChatMsg(val from: Int, val to: Int, val message: Message) : WsEvent()
    data class Read(val from: Int) : WsEvent()
    data class Typing(val from: Int, val displayName: String, val groupId: Int = 0) : WsEvent()
    data class Recording(val from: Int, val displayName: String, val groupId: Int = 0) : WsEvent()
    data class MsgEdit(val messageId: Long, val content: String) : WsEvent()
    data class MsgDelete(val messageId: Long) : WsEvent()
    data class GroupMsg(val groupId: Int, val message: GroupMessage) : WsEvent()
    data class GroupRead(val groupId: Int, val by: Int) : WsEvent()
    /**
     * Every field past type, from and to defaults to null, so one variant carries every signal
     * kind and readers must null-check.
     */
    data class CallSignal(
        val type: String,
        val from: Int,
        val to: Int,
        val fromName: String? = null,
        val fromAvatar: String? = null,
        val callType: String? = null,
        val sdp: String? = null,
        val candidate: IceCandidateData? = null,
        val callId: String? = null
    ) : WsEvent()
    /**
     * Payload-free singletons, matched by identity rather than fields.
     */
    object Pong : WsEvent()
    object Connected : WsEvent()
}
