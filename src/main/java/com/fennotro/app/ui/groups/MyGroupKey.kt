/*
 * Key of "my_" plus the group id, distinct from pub_ keys for the same id.
 */
package com.fennotro.app.ui.groups

import com.fennotro.app.data.model.Group

internal object MyGroupKey : (Group) -> String { override fun invoke(it: Group): String = "my_${it.id}" }
