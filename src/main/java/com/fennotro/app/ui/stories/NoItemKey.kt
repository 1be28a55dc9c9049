/*
 * Key function that ignores the item and always returns null.
 */
package com.fennotro.app.ui.stories

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
