/*
 * Copies clip text to the system clipboard through AWT; any exception is swallowed, so a failed
 * copy goes unnoticed.
 */
package android.content

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

class ClipboardManager {
    fun setPrimaryClip(clip: ClipData) {
        runCatching {
            val selection = StringSelection(clip.getText())
            val toolkit = Toolkit.getDefaultToolkit()
            toolkit.systemClipboard.setContents(selection, selection)
        }
    }
}
