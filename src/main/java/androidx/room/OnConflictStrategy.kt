/*
 * Exposes the replace conflict strategy as a plain integer constant.
 */
package androidx.room

/**
 * SQLite ON CONFLICT strategy stub.
 */
object OnConflictStrategy {
    const val REPLACE: Int = 1
}
