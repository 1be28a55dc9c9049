/*
 * A key function that answers null for every item it receives.
 */
package com.fennotro.app.ui.chat

object ItemsDefaultNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
