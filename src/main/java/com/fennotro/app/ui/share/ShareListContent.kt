package com.fennotro.app.ui.share

import androidx.compose.foundation.lazy.items

/**
 * Builds the share sheet's lazy list: a "Recentes" section, an "Outras pessoas" section, then either a
 * searching row or an empty-state row. Sections with no targets get no header.
 */
internal class ShareListContent(
    private val recent: List<ShareTarget>,
    private val others: List<ShareTarget>,
    private val sending: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val sharedUri: android.net.Uri?,
    private val sharedText: String?,
    private val mimeType: String?,
    private val fileName: String?,
    private val onDismiss: () -> Unit,
    private val error: androidx.compose.runtime.MutableState<String>,
    private val sentTo: androidx.compose.runtime.MutableState<String?>,
    private val searching: androidx.compose.runtime.MutableState<Boolean>,
    private val query: androidx.compose.runtime.MutableState<String>,
) : Function1<androidx.compose.foundation.lazy.LazyListScope, Unit> {

  override fun invoke(lazyColumn: androidx.compose.foundation.lazy.LazyListScope) {
    if (recent.isNotEmpty()) {
      lazyColumn.item("h-recent") { Subhead("Recentes") }
      // Rows are keyed by userId; the host leaves recent users out of others, so no key repeats.
      lazyColumn.items(recent, key = { it.userId }) { t ->
        TargetRow(
          t,
          enabled = !sending.value,
          onClick = shareTargetClick(t, scope, sending, context, sharedUri, sharedText, mimeType, fileName, onDismiss, error, sentTo),
        )
      }
    }
    if (others.isNotEmpty()) {
      lazyColumn.item("h-others") { Subhead("Outras pessoas") }
      lazyColumn.items(others, key = { it.userId }) { t ->
        TargetRow(
          t,
          enabled = !sending.value,
          onClick = shareTargetClick(t, scope, sending, context, sharedUri, sharedText, mimeType, fileName, onDismiss, error, sentTo),
        )
      }
    }
    // The searching row takes priority, so the empty state only shows once a search has finished.
    if (searching.value) {
      lazyColumn.item("searching") { ChannelsState(true, "Buscando pessoas…", "", false) {} }
    } else if (recent.isEmpty() && others.isEmpty()) {
      lazyColumn.item("empty") { ShareScreenEmptyMessage(query) }
    }
  }
}
