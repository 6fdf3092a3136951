/*
 * Exposes the system-bars inset type as a fixed int flag of 1.
 */
package androidx.core.view

object WindowInsetsCompat {

    object Type {
        fun systemBars(): Int = 1
    }
}
