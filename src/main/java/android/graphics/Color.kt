/*
 * Converts hex colour strings to packed ARGB integers.
 */
package android.graphics

/** Parses `#RRGGBB` / `#AARRGGBB` to `Int` in Android ARGB format. */
object Color {
    fun parseColor(colorString: String): Int {
        val hex = colorString.trim().removePrefix("#")
        return when (hex.length) {
            // Six digits get alpha forced to FF, e.g. 102030 becomes FF102030.
            6 -> (0xFF000000L or hex.toLong(16)).toInt()
            8 -> hex.toLong(16).toInt()
            else -> throw IllegalArgumentException("Unknown color: $colorString")
        }
    }
}
