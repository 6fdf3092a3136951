/*
 * Returns favorite channel IDs for one source by running the DAO's locked query while holding the
 * shared dbLock.
 */
package com.calvivo.data.local.db

import com.calvivo.domain.model.SourceType

internal fun getFavoriteChannelIds(
    database: SqliteJdbcAppDatabase,
    channelDaoImpl: ChannelDaoImpl,
    sourceType: SourceType,
): List<String> =
    synchronized(database.dbLock) {
        channelDaoImpl.queryFavoriteChannelIdsLocked(sourceType)
    }
