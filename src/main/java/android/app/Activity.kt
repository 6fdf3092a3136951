/*
 * Activity lifecycle callbacks do nothing unless overridden, and the state is fixed: no window,
 * orientation -1, never finishing or destroyed.
 */
package android.app

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle

/**
 * Minimal stand-in for android.app.Activity on desktop.
 */
open class Activity : Context() {
    open fun onCreate(savedInstanceState: Bundle?) {}

    open fun onStart() {}

    open fun onResume() {}

    open fun onDestroy() {}

    /** Always null on desktop. */
    val window: DesktopWindowStub? = null

    var requestedOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    val isFinishing: Boolean = false

    val isDestroyed: Boolean = false
}
