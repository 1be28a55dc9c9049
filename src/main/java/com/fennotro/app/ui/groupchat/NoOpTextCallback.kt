package com.fennotro.app.ui.groupchat

/**
 * Callback kosong untuk parameter teks.
 */
internal val NoOpTextCallback: (String) -> Unit = { }
