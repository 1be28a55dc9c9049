/*
 * Composable label showing the allowed price range in reais.
 */
package com.fennotro.app.ui.groups

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.fennotro.app.data.api.GroupPaidInfo

@Composable
internal fun PriceRangeText(info: GroupPaidInfo) {
    // Both bounds are shown as whole numbers through toInt.
    Text("Preço em R$ (de ${info.min_price.toInt()} a ${info.max_price.toInt()})")
}
