/*
 * Runs the block directly and returns its result, without opening any transaction. The entity and
 * DAO annotations are inert markers: no processor reads them, SqliteJdbcAppDatabase builds the schema.
 */
package androidx.room

suspend fun <R> RoomDatabase.withTransaction(block: suspend () -> R): R = block()

annotation class Entity(val tableName: String = "", val indices: Array<Index> = [], val primaryKeys: Array<String> = [])

annotation class Index(val value: Array<String>)

annotation class PrimaryKey(val autoGenerate: Boolean = false)

annotation class Transaction
