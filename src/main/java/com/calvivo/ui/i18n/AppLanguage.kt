/*
 * Defines the three interface languages and resolves a code to one case-insensitively, defaulting
 * to FR.
 */
package com.calvivo.ui.i18n

enum class AppLanguage(val code: String, val label: String) {
    FR("fr", "Français"),
    EN("en", "English"),
    ES("es", "Español");

    companion object {
        fun fromCode(code: String): AppLanguage =
            entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: FR
    }
}
