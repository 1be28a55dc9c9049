/*
 * Click action that sets the showCreationSheet state to true through setShowCreationSheet.
 */
package com.fennotro.app.ui.stories

import androidx.compose.runtime.MutableState

internal class ShowCreationSheetAction(
    private val showCreationSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = setShowCreationSheet(showCreationSheet, true)
}
