/*
 * Forwards an image Uri to the optional callback and does nothing when it is null.
 */
package com.fennotro.app.ui.components

import android.net.Uri

internal class KeyboardImageListener(private val onKeyboardImage: ((Uri) -> Unit)?) : Function1<Uri, Unit> {
    override fun invoke(uri: Uri) {
        onKeyboardImage?.invoke(uri)
    }
}
