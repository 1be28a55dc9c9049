package com.fennotro.app

/** Push notification navigation intent */
data class PushNav(val url: String, val title: String, val avatar: String?, val senderId: Int, val groupId: Int, val type: String)
