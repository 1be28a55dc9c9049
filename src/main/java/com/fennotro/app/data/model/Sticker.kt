/*
 * Immutable sticker value in which only id and url must be given.
 */
package com.fennotro.app.data.model

data class Sticker(
    val id: Int,
    val url: String,
    val name: String? = null,
    val pack: String? = null
)
