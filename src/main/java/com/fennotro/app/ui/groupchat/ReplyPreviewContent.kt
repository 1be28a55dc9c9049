/*
 * Draws the reply preview bar from one shared state holding the message being replied to, or null
 * when there is none. When the state is null nothing is drawn. Otherwise a row shows an accent
 * stripe, the sender name, a one-line snippet of the message and a close button. Pressing close
 * writes null back to that same state, so the bar disappears on the next recomposition and every
 * other reader of the state sees the reply cancelled.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennotro.app.data.model.GroupMessage
import com.fennotro.app.ui.components.replySnippet
import com.fennotro.app.ui.theme.fennotroBlue

// -- Reply preview --
internal class ReplyPreviewContent(
    val replyingTo: MutableState<GroupMessage?>
) {
@Composable
operator fun invoke(
    visibilityScope: AnimatedVisibilityScope
) {
                        // Reading the state during composition subscribes this call to it, so
                        // setting or clearing the reply recomposes the bar.
                        replyingTo.value?.let { message ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(MaterialTheme.colorScheme.surfaceVariant)
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A fixed 3 by 36 dp rounded stripe in the brand blue marks the
                                // block as a quote.
                                Box(
                                    modifier = Modifier
                                        .width(3.dp)
                                        .height(36.dp)
                                        .background(fennotroBlue, RoundedCornerShape(2.dp))
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                // weight(1f) comes from the enclosing Row scope; it gives the text
                                // column all the width left after the stripe, the spacer and the
                                // 32 dp button, which keeps the button at the end.
                                Column(modifier = Modifier.weight(1f)) {
                                    // A null sender name falls back to a fixed label.
                                    Text(
                                        text = message.user_name ?: "Usu\u00e1rio",
                                        color = fennotroBlue,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // The snippet is cut to 60 characters first and then
                                    // ellipsized if it still overflows one line, so a 200
                                    // character message shows at most its first 60.
                                    Text(
                                        text = replySnippet(message.content, message.image_url).take(60),
                                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                                        fontSize = 12.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1
                                    )
                                }
                                // remember keeps one lambda instance across recompositions; it
                                // captures the class field, so it always clears the current state
                                // object.
                                IconButton(
                                    onClick = remember { { replyingTo.value = null } },
                                    modifier = Modifier.size(32.dp)
                                ) {
                                    Icon(Icons.Default.Close, contentDescription = null)
                                }
                            }
                        }
                    }
}
