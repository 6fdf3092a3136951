/*
 * A mutable intent holding an action, a data URI, a MIME type and a flag bitmask; the setters
 * return the same object so calls can chain.
 */
package android.content

import android.net.Uri

class Intent(
    var action: String = "",
    var data: Uri? = null,
) {
    constructor(action: String) : this(action, null)

    var flags: Int = 0
    var mimeType: String? = null

    /**
     * Flags are ORed in and never cleared: adding 0x10000000 then 0x04000000 leaves 0x14000000.
     */
    fun addFlags(moreFlags: Int): Intent {
        flags = flags or moreFlags
        return this
    }

    fun setDataAndType(uri: Uri?, type: String?): Intent {
        data = uri
        mimeType = type
        return this
    }

    companion object {
        const val ACTION_VIEW = "android.intent.action.VIEW"
        const val ACTION_SENDTO = "android.intent.action.SENDTO"
        const val ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED"

        const val FLAG_ACTIVITY_NEW_TASK = 0x10000000
        const val FLAG_ACTIVITY_CLEAR_TOP = 0x04000000
        const val FLAG_GRANT_READ_URI_PERMISSION = 0x00000001
    }
}
