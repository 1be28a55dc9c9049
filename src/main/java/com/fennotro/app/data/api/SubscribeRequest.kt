package com.fennotro.app.data.api

/**
 * Subscribe request body. on=true subscribes, on=false unsubscribes.
 */
data class SubscribeRequest(val on: Boolean)
