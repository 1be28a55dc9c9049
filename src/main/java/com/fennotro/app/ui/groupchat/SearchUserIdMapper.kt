/*
 * Extracts each search result's id, returned as a nullable Any.
 */
package com.fennotro.app.ui.groupchat

import com.fennotro.app.data.api.SearchUser

internal object SearchUserIdMapper : (SearchUser) -> Any? {
    override fun invoke(user: SearchUser): Any? = user.id
}
