/*
 * Empty abstract base that gives database classes the withTransaction extension.
 */
package androidx.room

abstract class RoomDatabase {
}
