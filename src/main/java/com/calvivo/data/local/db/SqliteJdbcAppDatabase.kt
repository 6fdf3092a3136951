/*
 * Opens one JDBC connection to a SQLite file, switches it to WAL mode and creates the channel and
 * EPG tables and indexes if they are missing, then exposes DAO implementations that share that
 * connection. Every statement on the shared Connection is serialized through dbLock. After a
 * write, callers bump channelsVersion or epgVersion so collectors know to re-read. The DAO fields
 * are initialized after the init block, so they are only created once the schema exists.
 */
package com.calvivo.data.local.db

import com.calvivo.data.local.db.dao.ChannelDao
import com.calvivo.data.local.db.dao.EpgProgramDao

import java.io.File
import java.sql.Connection
import java.sql.DriverManager

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A lightweight relational database backed by `sqlite-jdbc`.
 */
internal class SqliteJdbcAppDatabase(
    dbFile: File,
) : AppDatabase() {
    /**
     * Monitor that every user of the shared connection synchronizes on, including the top-level
     * helper functions.
     */
    internal val dbLock = Any()
    internal val connection: Connection

    /**
     * Change counters: a StateFlow emits only when its value differs, so each increment produces a
     * fresh emission for collectors.
     */
    internal val channelsVersion = MutableStateFlow(0L)
    internal val epgVersion = MutableStateFlow(0L)

    init {
        // Creates missing parent directories so SQLite can create the file; skipped when the path
        // has no parent.
        dbFile.parentFile?.mkdirs()
        // Loads the sqlite-jdbc driver class so DriverManager can resolve the jdbc:sqlite URL.
        Class.forName("org.sqlite.JDBC")
        connection = DriverManager.getConnection("jdbc:sqlite:${dbFile.absolutePath}")

        synchronized(dbLock) {
            connection.createStatement().use { st ->
                st.execute("PRAGMA journal_mode=WAL;")
                st.execute("PRAGMA synchronous=NORMAL;")

                // The composite key lets the same channelId exist once per sourceType.
                st.execute(
                    """
                    CREATE TABLE IF NOT EXISTS channels (
                        channelId TEXT NOT NULL,
                        sourceType TEXT NOT NULL,
                        epgChannelId TEXT NOT NULL,
                        channelNumber INTEGER,
                        name TEXT NOT NULL,
                        logoUrl TEXT,
                        groupTitle TEXT NOT NULL,
                        streamUrl TEXT NOT NULL,
                        streamProtocol TEXT NOT NULL,
                        userAgent TEXT,
                        isFavorite INTEGER NOT NULL DEFAULT 0,
                        PRIMARY KEY (channelId, sourceType)
                    );
                    """.trimIndent(),
                )
                st.execute("CREATE INDEX IF NOT EXISTS idx_channels_source_num ON channels(sourceType, channelNumber);")
                st.execute("CREATE INDEX IF NOT EXISTS idx_channels_source_grp ON channels(sourceType, groupTitle);")
                st.execute("CREATE INDEX IF NOT EXISTS idx_channels_source_fav ON channels(sourceType, isFavorite);")

                st.execute(
                    """
                    CREATE TABLE IF NOT EXISTS epg_programs (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        sourceType TEXT NOT NULL,
                        epgChannelId TEXT NOT NULL,
                        title TEXT NOT NULL,
                        subtitle TEXT,
                        description TEXT,
                        category TEXT,
                        iconUrl TEXT,
                        startTimeEpochMillis INTEGER NOT NULL,
                        endTimeEpochMillis INTEGER NOT NULL
                    );
                    """.trimIndent(),
                )
                // Supports per-source, per-channel lookups ordered or ranged by start and end
                // time.
                st.execute(
                    "CREATE INDEX IF NOT EXISTS idx_epg_source_ch_time " +
                        "ON epg_programs(sourceType, epgChannelId, startTimeEpochMillis, endTimeEpochMillis);",
                )
                // The two end-time indexes serve filters on endTimeEpochMillis, with or without a
                // source condition.
                st.execute("CREATE INDEX IF NOT EXISTS idx_epg_source_end ON epg_programs(sourceType, endTimeEpochMillis);")
                st.execute("CREATE INDEX IF NOT EXISTS idx_epg_end ON epg_programs(endTimeEpochMillis);")
            }
        }
    }

    private val channelDaoImpl: ChannelDaoImpl = ChannelDaoImpl(this)
    private val epgDaoImpl: EpgDaoImpl = EpgDaoImpl(this)

    /**
     * Adds one to the counter, for example from 4 to 5, so the flow always sees a new value.
     */
    internal fun notifyChannelsChanged() {
        channelsVersion.value = channelsVersion.value + 1L
    }

    internal fun notifyEpgChanged() {
        epgVersion.value = epgVersion.value + 1L
    }

    override fun channelDao(): ChannelDao = channelDaoImpl

    override fun epgProgramDao(): EpgProgramDao = epgDaoImpl
}
