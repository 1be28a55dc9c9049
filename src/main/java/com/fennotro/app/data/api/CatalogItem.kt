/*
 * Describes one catalog entry; only id and title are required, and position defaults to 0.
 */
package com.fennotro.app.data.api

data class CatalogItem(
    val id: Int,
    val title: String,
    val description: String? = null,
    val price: String? = null,
    val image_url: String? = null,
    val link_url: String? = null,
    val position: Int = 0
)
