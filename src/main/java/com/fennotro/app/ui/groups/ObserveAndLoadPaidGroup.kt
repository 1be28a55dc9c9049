/*
 * Suspending pass-through that hands the group id and the three states unchanged to
 * paidGroupSettingsDialogLoad.
 */
package com.fennotro.app.ui.groups

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.GroupPaidInfo

private suspend fun observeAndLoadPaidGroup(
    groupId: Int,
    info: MutableState<GroupPaidInfo?>,
    price: MutableState<String>,
    enabled: MutableState<Boolean>,
) = paidGroupSettingsDialogLoad(groupId, info, price, enabled)
