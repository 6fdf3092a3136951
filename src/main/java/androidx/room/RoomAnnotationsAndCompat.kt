/*
 * Runs the block directly and returns its result, without opening any transaction.
 */
package androidx.room

suspend fun <R> RoomDatabase.withTransaction(block: suspend () -> R): R = block()
