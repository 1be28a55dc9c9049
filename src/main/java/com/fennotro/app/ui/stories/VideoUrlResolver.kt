package com.fennotro.app.ui.stories

import android.net.Uri
import com.fennotro.app.data.e2e.E2EMedia

class VideoUrlResolver(private val url: String) {
    /**
     * Returns null when no local E2E file exists for the URL, leaving the caller to choose another
     * source.
     */
    fun resolve(): String? {
        // Usa o arquivo local da mídia E2E, se houver
        val localFile = E2EMedia.localFile(url)
        return if (localFile != null) Uri.fromFile(localFile).toString() else null
    }
}
