/*
 * Starts a Pix checkout for group access, passing the given label and the paywall's group id to
 * the checkout controller.
 */
package com.fennotro.app.ui.groups

import com.fennotro.app.data.api.GroupPaywall
import com.fennotro.app.ui.vip.CheckoutController

internal class PixCheckoutAction(
    private val checkout: CheckoutController,
    private val name: String,
    private val p: GroupPaywall,
) : () -> Unit {
    override fun invoke() {
        checkout.start(product = "group_access", method = "pix", label = name, groupId = p.group_id)
    }
}
