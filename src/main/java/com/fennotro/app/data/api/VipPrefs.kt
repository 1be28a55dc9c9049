/*
 * Holds a single preference flag, story_ghost, which is false unless set.
 */
package com.fennotro.app.data.api

data class VipPrefs(val story_ghost: Boolean = false)
