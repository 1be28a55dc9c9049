/*
 * Sets the shared nullable feedback-sheet flag to true each time it is invoked.
 */
package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState

internal class ShowFeedbackSheetAction(
    private val showFeedbackSheetState: MutableState<Boolean?>
) : () -> Unit {
    override fun invoke() {
        showFeedbackSheetState.value = true
    }
}
