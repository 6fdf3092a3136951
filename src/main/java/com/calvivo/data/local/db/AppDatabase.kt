/*
 * The app's channel and EPG database as the repositories see it; SqliteJdbcAppDatabase is the
 * SQLite file behind it. Extends RoomDatabase so callers can use withTransaction.
 */
package com.calvivo.data.local.db

import androidx.room.RoomDatabase
import com.calvivo.data.local.db.dao.ChannelDao
import com.calvivo.data.local.db.dao.EpgProgramDao

abstract class AppDatabase : RoomDatabase() {
    abstract fun channelDao(): ChannelDao

    abstract fun epgProgramDao(): EpgProgramDao
}
