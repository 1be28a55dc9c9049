package com.fennotro.app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.fennotro.app.ui.browser.BrowserActivity

/** Abre uma página do próprio app (ex.: checkout) no navegador interno, sem a tela de segurança. */
object InAppTab {
    fun open(context: Context, url: String) {
        val intent = Intent(context, BrowserActivity::class.java)
            .putExtra(BrowserActivity.EXTRA_URL, url)
            .putExtra(BrowserActivity.EXTRA_TRUSTED, true)
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // Android throws.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
