/*
 * A Context subclass whose onCreate hook does nothing unless overridden.
 */
package android.app

import android.content.Context

open class Application : Context() {
    open fun onCreate() {}
}
