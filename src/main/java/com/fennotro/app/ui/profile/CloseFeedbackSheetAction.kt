/*
 * Hides the feedback sheet by setting its nullable flag to false, which differs from the null
 * reset.
 */
package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState

internal class CloseFeedbackSheetAction(private val showFeedbackSheet: MutableState<Boolean?>) : () -> Unit {
                    override fun invoke() {
                        showFeedbackSheet.value = false
                    }
                }
