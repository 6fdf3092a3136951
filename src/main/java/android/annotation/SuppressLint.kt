/*
 * Lint hint kept from the Android sources; nothing reads it on the desktop.
 */
package android.annotation

annotation class SuppressLint(vararg val value: String)
