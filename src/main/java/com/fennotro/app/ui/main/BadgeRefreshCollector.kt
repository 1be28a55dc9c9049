/*
 * Builds a flow collector that calls refreshBadges for chat, group, read and connection events,
 * and ignores every other event.
 */
package com.fennotro.app.ui.main

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.BadgesResponse
import com.fennotro.app.data.model.WsEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

// Refreshes the badge counters after socket events that may change unread counts
internal fun badgeRefreshCollector(
    scope: CoroutineScope,
    refreshJob: MutableState<Job?>,
    badges: MutableState<BadgesResponse?>,
): FlowCollector<WsEvent> = FlowCollector { event ->
    if (event is WsEvent.ChatMsg || event is WsEvent.GroupMsg || event is WsEvent.Read
        || event is WsEvent.Connected
    ) {
        // The same refreshJob and badges holders are passed by the stories route, which uses 300L
        // instead of 1200L.
        refreshBadges(scope, refreshJob, badges, 1200L)
    }
}
