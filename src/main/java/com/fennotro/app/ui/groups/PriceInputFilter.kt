/*
 * Input callback that cleans raw price text before storing it in the price state.
 */
package com.fennotro.app.ui.groups

import androidx.compose.runtime.MutableState

internal class PriceInputFilter(
    private val price: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        // Example: "R$ 12,50abc" becomes "12,50", and "1234567.89" is cut to "1234567".
        val filtered = input.filter { it.isDigit() || it == ',' || it == '.' }.take(7)
        paidGroupSettingsDialogSetPrice(price, filtered)
    }
}
