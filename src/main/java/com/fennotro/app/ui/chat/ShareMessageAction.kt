/*
 * Closes the message sheet, copies the message's text and image URL into the shared share state,
 * then opens the share sheet.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.model.Message

internal class ShareMessageAction(
    private val msg: Message,
    private val showMessageSheet: MutableState<Boolean>,
    private val shareContent: MutableState<String>,
    private val shareImageUrl: MutableState<String?>,
    private val showShareSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMessageSheet.value = false
        // Null content becomes an empty string, while the image URL may stay null.
        shareContent.value = msg.content ?: ""
        shareImageUrl.value = msg.imageUrl
        showShareSheet.value = true
    }
}
