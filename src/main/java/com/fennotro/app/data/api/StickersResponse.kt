/*
 * Carries an optional list of Sticker items, defaulting to null.
 */
package com.fennotro.app.data.api

import com.fennotro.app.data.model.Sticker

data class StickersResponse(
    val stickers: List<Sticker>? = null
)
