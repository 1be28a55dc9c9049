/*
 * Names each destination as a subtype of one sealed class, so a when can cover them all; data
 * classes carry the arguments their destination needs.
 */
package com.fennotro.app

/** All screens in the application navigation graph */
sealed class Screen {
    object Login : Screen()
    object Register : Screen()
    object Main : Screen()
    data class Chat(val peerId: Int, val peerName: String, val peerAvatar: String?) : Screen()
    /**
     * myName, myAvatar and callId default to null, so callers may omit them.
     */
    data class Call(val peerId: Int, val callType: String, val incoming: Boolean, val incomingSdp: String?, val callerName: String?, val callerAvatar: String?, val myName: String? = null, val myAvatar: String? = null, val callId: String? = null) : Screen()
    data class GroupChat(val groupId: Int, val groupName: String, val groupAvatar: String?) : Screen()
    data class GroupJoin(val inviteCode: String) : Screen()
    object GroupCreate : Screen()
}
