/*
 * Opens the business sheet by setting the shared flag to true; HideBusinessAction clears the same
 * state.
 */
package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState

/** Abre a ficha de negócio. */
internal class ShowBusinessAction(private val showBusiness: MutableState<Boolean>) : () -> Unit {
                    override fun invoke() {
                        showBusiness.value = true
                    }
                }
