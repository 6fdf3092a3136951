/*
 * Defines Android's screen-orientation constants as compile-time integers.
 */
package android.content.pm

/** Constants accessed on `ActivityInfo` (e.g. `SCREEN_ORIENTATION_*`). */
object ActivityInfo {
    const val SCREEN_ORIENTATION_UNSPECIFIED = -1
    const val SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6
}
