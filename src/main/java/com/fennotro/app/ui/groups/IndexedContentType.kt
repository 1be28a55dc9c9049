/*
 * Adapts a per-group content-type function to an index lookup by reading items[i].
 */
package com.fennotro.app.ui.groups

import com.fennotro.app.data.model.Group

internal class IndexedContentType(private val contentType: (Group) -> Any?, private val items: List<Group>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
