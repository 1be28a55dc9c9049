/*
 * Wraps the enabled state as a (Boolean) callback, forwarding each new value to
 * paidGroupSettingsDialogSetEnabled.
 */
package com.fennotro.app.ui.groups

import androidx.compose.runtime.MutableState

private class PaidEnabledSetter(
    private val enabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = paidGroupSettingsDialogSetEnabled(enabled, value)
}
