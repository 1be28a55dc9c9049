/*
 * Resets the feedback flag to null, a third state apart from the false that
 * CloseFeedbackSheetAction sets.
 */
package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState

internal class ResetFeedbackSheetAction(private val showFeedbackSheet: MutableState<Boolean?>) : () -> Unit {
            override fun invoke() {
                showFeedbackSheet.value = null
            }
        }
