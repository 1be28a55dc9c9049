/*
 * Holds a story poll's question text and its ordered answer labels.
 */
package com.fennotro.app.ui.stories

internal data class StoryPoll(val question: String, val options: List<String>)
