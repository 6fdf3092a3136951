/*
 * Turns on launching the app at Windows startup through WindowsStartupManager.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.ui.desktop.WindowsStartupManager

internal fun enableWindowsStartup() {
    // Attivo l'avvio automatico dell'app all'avvio di Windows
    WindowsStartupManager.setLaunchOnWindowsStartup(true)
}
