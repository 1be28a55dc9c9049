package com.fennotro.app.ui.groups

import com.fennotro.app.data.model.Group

/**
 * Does the same as IndexedContentType; an index outside the items list throws.
 */
internal class IndexedContentTypeB(private val contentType: (Group) -> Any?, private val items: List<Group>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
