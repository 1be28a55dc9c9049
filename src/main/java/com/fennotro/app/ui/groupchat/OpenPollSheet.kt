/*
 * Invoking it sets the shared flag that shows the poll sheet.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class OpenPollSheet(
    val showPollSheet: MutableState<Boolean>
) : () -> Unit {
override fun invoke() {
    showPollSheet.value = true
}
}
