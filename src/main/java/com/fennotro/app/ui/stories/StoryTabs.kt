/*
 * Draws four tabs bound to one shared index: each tab shows as selected when the index equals its
 * position, and clicking it writes that position back. Any value outside 0 to 3 leaves no tab
 * selected.
 */
package com.fennotro.app.ui.stories

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
fun StoryTabs(selectedTab: MutableIntState) {
    // Position order is the index contract: 0 text, 1 camera, 2 video, 3 gallery.
    Tab(
        selected = selectedTab.intValue == 0,
        onClick = { selectedTab.intValue = 0 },
        text = { Text("Texto") }
    )
    Tab(
        selected = selectedTab.intValue == 1,
        onClick = { selectedTab.intValue = 1 },
        text = { Text("Câmera") }
    )
    Tab(
        selected = selectedTab.intValue == 2,
        onClick = { selectedTab.intValue = 2 },
        text = { Text("Vídeo") }
    )
    Tab(
        selected = selectedTab.intValue == 3,
        onClick = { selectedTab.intValue = 3 },
        text = { Text("Galeria") }
    )
}
