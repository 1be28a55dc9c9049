/*
 * Bridges a String held by the caller to a TextFieldState. The state starts from value, outside
 * changes are pushed into it, and edits made in the field go back through onValueChange. Image
 * content from the keyboard goes to onImage and never reaches the text. rememberUpdatedState lets
 * the long-lived collector use the latest value and callbacks without restarting.
 */
package com.fennotro.app.ui.components

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.content.MediaType
import androidx.compose.foundation.content.consume
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.content.hasMediaType
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** A borderless message field that also takes the images and GIFs a keyboard sends; each edit counts as typing. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GifTextField(
    value: String,
    onValueChange: (String) -> Unit,
    onImage: (Uri) -> Unit,
    onTyping: (() -> Unit)? = null,
    placeholder: String = "",
    modifier: Modifier = Modifier,
) {
    val state = rememberTextFieldState(value)
    val current = rememberUpdatedState(value)
    val change = rememberUpdatedState(onValueChange)
    val typing = rememberUpdatedState(onTyping)
    // The caller's value wins when it changes from outside (a send clears it, a mention fills it).
    LaunchedEffect(value) { if (state.text.toString() != value) state.setTextAndPlaceCursorAtEnd(value) }
    LaunchedEffect(state) {
        // Text equal to the caller's current value is skipped, so text pushed in by the effect
        // above does not come back as a change or a typing signal.
        snapshotFlow { state.text.toString() }.collect { text ->
            if (text != current.value) {
                change.value(text)
                // Clearing the field reports the change but not typing.
                if (text.isNotEmpty()) typing.value?.invoke()
            }
        }
    }
    val color = MaterialTheme.colorScheme.onSurface
    Box(modifier) {
        // The placeholder lies under the field in the same Box and is drawn only while the text is
        // empty.
        if (state.text.isEmpty()) Text(placeholder, color = color.copy(alpha = 0.45f), fontSize = 15.sp)
        BasicTextField(
            state = state,
            textStyle = TextStyle(color = color, fontSize = 15.sp),
            cursorBrush = SolidColor(color),
            modifier = Modifier.contentReceiver { content ->
                if (!content.hasMediaType(MediaType.Image)) content
                else content.consume { item -> item.uri?.let { onImage(it); true } ?: false }
            },
        )
    }
}
