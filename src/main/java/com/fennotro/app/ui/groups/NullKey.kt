/*
 * Key function that ignores its argument and always returns null.
 */
package com.fennotro.app.ui.groups

internal object NullKey : (Any) -> Any? { override fun invoke(it: Any): Any? = null }
