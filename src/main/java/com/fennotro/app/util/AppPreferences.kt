/*
 * Keeps the theme and UI language in a private SharedPreferences file. The theme falls back to
 * "system". The language follows the device locale until the setter has stored an explicit choice.
 */
package com.fennotro.app.util

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.Locale

class AppPreferences(context: Context) {

    private val prefs = context.getSharedPreferences("fennotro_prefs", Context.MODE_PRIVATE)

    var theme: String
        get() = prefs.getString(KEY_THEME, "system") ?: "system"
        set(value) {
            prefs.edit { putString(KEY_THEME, value) }
        }

    // Só vira "definido" quando o usuário escolhe de verdade — até lá o idioma
    // segue o telemóvel.
    var language: String
        get() = if (prefs.getBoolean(KEY_LANGUAGE_SET, false)) {
            // This branch is reached only after the setter has run. The "pt" default is used only
            // if the stored string itself is absent.
            prefs.getString(KEY_LANGUAGE, "pt") ?: "pt"
        } else {
            detectDeviceLanguage()
        }
        set(value) {
            prefs.edit {
                putString(KEY_LANGUAGE, value)
                // The flag is written in the same edit as the language, so every later read uses
                // the stored value instead of the device locale.
                putBoolean(KEY_LANGUAGE_SET, true)
            }
        }

    companion object {
        private const val KEY_THEME = "theme"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_LANGUAGE_SET = "language_set"

        private val SUPPORTED_LANGUAGES = setOf("pt", "en", "es", "fr", "de", "it")

        fun detectDeviceLanguage(): String {
            val deviceLang = Locale.getDefault().language
            // A device set to "ja" yields "pt", while one set to "fr" yields "fr".
            return if (SUPPORTED_LANGUAGES.contains(deviceLang)) deviceLang else "pt"
        }
    }
}
