/*
 * Lists the two values an update step can take: IDLE and OPENED.
 */
package com.fennotro.app.ui.components

enum class UpdateStep { IDLE, OPENED }
