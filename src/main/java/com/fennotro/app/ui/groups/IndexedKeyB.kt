package com.fennotro.app.ui.groups

import com.fennotro.app.data.model.Group

/**
 * Does the same as IndexedKey; an index outside the items list throws.
 */
internal class IndexedKeyB(private val key: (Group) -> Any, private val items: List<Group>) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
