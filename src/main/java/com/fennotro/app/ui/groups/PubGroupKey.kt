/*
 * Key of "pub_" plus the group id, so it never equals a my_ key.
 */
package com.fennotro.app.ui.groups

import com.fennotro.app.data.model.Group

internal object PubGroupKey : (Group) -> String { override fun invoke(it: Group): String = "pub_${it.id}" }
