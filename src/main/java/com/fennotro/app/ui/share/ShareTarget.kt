/*
 * Holds one share recipient; its userId keys that recipient's list row.
 */
package com.fennotro.app.ui.share

internal data class ShareTarget(
  val userId: Int,
  val name: String,
  val avatar: String?,
  val subtitle: String,
  val verified: Boolean,
)
