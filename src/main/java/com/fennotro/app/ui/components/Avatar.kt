/*
 * Draws a round avatar: the name's initial on a colour chosen from the name's hash, with the
 * picture from the url drawn on top, so the initial shows while the picture loads. A gradient ring
 * with a 3 dp gap marks a story.
 */
package com.fennotro.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fennotro.app.ui.theme.FennotroBlue
import com.fennotro.app.ui.theme.FennotroSky
import com.fennotro.app.util.fullUrl

/** Round picture of a user or group; without one, the initial on a colour picked from the name. A ring marks a story. */
@Composable
fun Avatar(url: String?, name: String, size: Dp = 40.dp, hasStory: Boolean = false, modifier: Modifier = Modifier) {
    // The ring is added before clip, so it sits outside the clipped circle, and the padding leaves
    // a 3 dp gap between the ring and the picture.
    val ring = if (hasStory) Modifier.border(2.dp, Brush.linearGradient(listOf(FennotroSky, FennotroBlue)), CircleShape).padding(3.dp) else Modifier
    // Masking with 0x7fffffff clears the sign bit of a negative hashCode before the modulo, so the
    // index stays between 0 and 5. The same name gives the same colour each time.
    Box(modifier.size(size).then(ring).clip(CircleShape).background(AVATAR_COLORS[(name.hashCode() and 0x7fffffff) % AVATAR_COLORS.size]), contentAlignment = Alignment.Center) {
        // A blank name shows "?". The font is 40% of the size, for example 16 sp at 40 dp.
        Text(name.trim().firstOrNull()?.uppercase() ?: "?", color = Color.White, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.4f).sp)
        val full = fullUrl(url)
        // The picture is drawn after the Text, so once loaded it covers the initial.
        if (full != null) AsyncImage(model = full, contentDescription = name, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
    }
}

private val AVATAR_COLORS = listOf(Color(0xFF0284C7), Color(0xFF7C3AED), Color(0xFFDB2777), Color(0xFF059669), Color(0xFFD97706), Color(0xFF4F46E5))
