/*
 * Holds a poll's question and its option texts, and is private to this file.
 */
package com.fennotro.app.ui.components

private data class PollInfo(
    val question: String,
    val options: List<String>
)
