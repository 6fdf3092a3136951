/*
 * Extension properties on any object that read an AWT key event as Android-style action and key
 * code integers, with fixed fallbacks for other objects.
 */
package android.view

// Shim extension properties mapping java.awt.event.KeyEvent values to Android key event values on desktop.
public val Any.action: Int
    get() = if (this is java.awt.event.KeyEvent) if (id == java.awt.event.KeyEvent.KEY_PRESSED) {
        // A key press gives 0. Released and typed AWT events, and any non-AWT receiver, give 1.
        0
    } else {
        1
    } else 1

public val Any.keyCode: Int
    get() = when (this) {
        is java.awt.event.KeyEvent -> {
            // Listed AWT keys become fixed codes, and B and F share one code. Unlisted keys pass
            // through unchanged, and a non-AWT receiver yields -1.
            when (keyCode) {
                java.awt.event.KeyEvent.VK_ENTER -> 66
                java.awt.event.KeyEvent.VK_SPACE -> 85
                java.awt.event.KeyEvent.VK_PAGE_UP -> 166
                java.awt.event.KeyEvent.VK_PAGE_DOWN -> 167
                java.awt.event.KeyEvent.VK_LEFT -> 21
                java.awt.event.KeyEvent.VK_UP -> 19
                java.awt.event.KeyEvent.VK_RIGHT -> 22
                java.awt.event.KeyEvent.VK_DOWN -> 20
                java.awt.event.KeyEvent.VK_B, java.awt.event.KeyEvent.VK_F -> 174
                java.awt.event.KeyEvent.VK_I -> 165
                java.awt.event.KeyEvent.VK_OPEN_BRACKET -> 89
                java.awt.event.KeyEvent.VK_CLOSE_BRACKET -> 90
                else -> keyCode
            }
        }

        else -> -1
    }
