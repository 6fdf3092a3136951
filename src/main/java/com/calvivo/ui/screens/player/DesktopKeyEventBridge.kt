/*
 * Lets shared key-handling code read AWT KeyEvents through the same action and keyCode properties
 * it uses for Android events. Both are extensions on Any. A KeyEvent is cast and translated:
 * arrows, Enter, Space, brackets, page keys and a few letters map to Android codes, and every
 * other key passes through unchanged.
 */
package com.calvivo.ui.screens.player

import java.awt.event.KeyEvent

// Maps AWT key events onto Android key actions and key codes.
val Any.action: Int get() =
    if ((this as? KeyEvent)?.id == KeyEvent.KEY_PRESSED) ANDROID_KEY_ACTION_DOWN else ANDROID_KEY_ACTION_UP

/**
 * Unlike action, which reports up for any receiver that is not a KeyEvent, this getter returns -1
 * for them.
 */
val Any.keyCode: Int get() {
    val event = this as? KeyEvent ?: return -1
    return when (event.keyCode) {
        KeyEvent.VK_RIGHT -> ANDROID_KEYCODE_DPAD_RIGHT
        KeyEvent.VK_LEFT -> ANDROID_KEYCODE_DPAD_LEFT
        KeyEvent.VK_UP -> ANDROID_KEYCODE_DPAD_UP
        KeyEvent.VK_DOWN -> ANDROID_KEYCODE_DPAD_DOWN
        KeyEvent.VK_ENTER -> ANDROID_KEYCODE_ENTER
        KeyEvent.VK_SPACE -> ANDROID_KEYCODE_MEDIA_PLAY_PAUSE
        KeyEvent.VK_OPEN_BRACKET -> ANDROID_KEYCODE_MEDIA_REWIND
        KeyEvent.VK_CLOSE_BRACKET -> ANDROID_KEYCODE_MEDIA_FAST_FORWARD
        KeyEvent.VK_PAGE_DOWN -> ANDROID_KEYCODE_CHANNEL_DOWN
        KeyEvent.VK_PAGE_UP -> ANDROID_KEYCODE_CHANNEL_UP
        // F and B both produce the same bookmark code, so callers cannot tell them apart.
        KeyEvent.VK_F, KeyEvent.VK_B -> ANDROID_KEYCODE_BOOKMARK
        KeyEvent.VK_I -> ANDROID_KEYCODE_INFO
        else -> event.keyCode
    }
}

/**
 * Only KEY_PRESSED counts as down; KEY_RELEASED and KEY_TYPED both become up.
 */
internal const val ANDROID_KEY_ACTION_DOWN = 0
private const val ANDROID_KEY_ACTION_UP = 1
internal const val ANDROID_KEYCODE_MEDIA_REWIND = 89
internal const val ANDROID_KEYCODE_MEDIA_FAST_FORWARD = 90
internal const val ANDROID_KEYCODE_MEDIA_PLAY_PAUSE = 85
internal const val ANDROID_KEYCODE_DPAD_RIGHT = 22
internal const val ANDROID_KEYCODE_DPAD_LEFT = 21
internal const val ANDROID_KEYCODE_ENTER = 66
internal const val ANDROID_KEYCODE_DPAD_DOWN = 20
internal const val ANDROID_KEYCODE_DPAD_UP = 19
internal const val ANDROID_KEYCODE_INFO = 165
internal const val ANDROID_KEYCODE_CHANNEL_UP = 166
internal const val ANDROID_KEYCODE_CHANNEL_DOWN = 167
internal const val ANDROID_KEYCODE_BOOKMARK = 174
