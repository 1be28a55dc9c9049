/*
 * Compares two messages by their ids, which sorts them in ascending id order.
 */
package com.fennotro.app.ui.chat

import com.fennotro.app.data.model.Message

private class MessageIdComparator<T> : Comparator<Message> {
    override fun compare(a: Message, b: Message) = compareValues(a.id, b.id)
}
