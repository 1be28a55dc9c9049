/*
 * Turns a per-group key function into one that takes an index, reading items[i] on each call.
 */
package com.fennotro.app.ui.groups

import com.fennotro.app.data.model.Group

internal class IndexedKey(private val key: (Group) -> Any, private val items: List<Group>) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
