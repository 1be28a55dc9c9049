/*
 * Closes the business sheet by clearing the flag that ShowBusinessAction sets.
 */
package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState

/** Esconde a ficha de negócio. */
internal class HideBusinessAction(private val showBusiness: MutableState<Boolean>) : () -> Unit {
            override fun invoke() {
                showBusiness.value = false
            }
        }
