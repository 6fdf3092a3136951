/*
 * Holds one on/off choice and, when invoked, applies it to the Windows launch-at-startup setting.
 */
package com.calvivo.ui.viewmodel

import com.calvivo.ui.desktop.WindowsStartupManager
import kotlinx.coroutines.CoroutineScope

internal class LaunchOnBootAction(
  private val enabled: Boolean,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    WindowsStartupManager.setLaunchOnWindowsStartup(enabled)
  }
}
