/*
 * Runs the channel and programme DAOs over a SqliteJdbcAppDatabase file in a temporary folder. The
 * tests cover favourite-preserving channel replacement, the programme window query and pruning,
 * and re-emission of observed channel lists. The database is opened lazily, so the @TempDir field
 * is already injected when its path is built.
 */
package com.calvivo.data.local.db

import com.calvivo.data.local.db.entity.ChannelEntity
import com.calvivo.data.local.db.entity.EpgProgramEntity
import com.calvivo.domain.model.SourceType
import com.calvivo.domain.model.SourceType.ERSATZ_TV
import com.calvivo.domain.model.SourceType.MANUAL
import com.calvivo.domain.model.StreamProtocol
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DatabaseTest {
    @TempDir
    lateinit var dir: File
    private val db: AppDatabase by lazy { SqliteJdbcAppDatabase(File(dir, "databases/calvivo.db")) }

    /**
     * The id doubles as display name and EPG id, and the stream URL is built from it; only the
     * number and source vary.
     */
    private fun ch(id: String, number: Int?, source: SourceType = ERSATZ_TV) =
        ChannelEntity(id, source, id, number, id, null, "News", "http://127.0.0.1/$id", StreamProtocol.HTTP)

    private fun prog(channel: String, start: Long, end: Long, source: SourceType = ERSATZ_TV) =
        EpgProgramEntity(sourceType = source, epgChannelId = channel, title = "$channel$start", startTimeEpochMillis = start, endTimeEpochMillis = end)

    @Test
    fun `replacing a source's channels keeps its favourites, lists them first and leaves the other source alone`() = runBlocking {
        val dao = db.channelDao()
        dao.replaceChannelsPreservingFavorites(ERSATZ_TV, listOf(ch("a", 2), ch("b", 1), ch("c", 3)))
        dao.insertChannels(listOf(ch("m", 1, MANUAL)))
        dao.setFavorite(channelId = "a", sourceType = ERSATZ_TV, isFavorite = true)
        // The second replace drops c, adds d with no number and keeps a's favourite flag. The
        // expected order a, b, d puts favourites first, then sorts by number with the null number
        // last.
        dao.replaceChannelsPreservingFavorites(ERSATZ_TV, listOf(ch("d", null), ch("b", 1), ch("a", 2)))
        assertEquals(listOf("a" to true, "b" to false, "d" to false),
            dao.getChannelsBySource(ERSATZ_TV).map { it.channelId to it.isFavorite })
        // The MANUAL channel inserted between the two replaces is still counted, so a replace
        // touches only its own source.
        assertEquals(1, dao.observeChannelCount(MANUAL).first())
    }

    @Test
    fun `the window returns overlapping programmes by channel and start, and pruning drops only those ended before the cutoff`() = runBlocking {
        val dao = db.epgProgramDao()
        dao.insertProgramsBatch(listOf(prog("b", 1100, 2000), prog("b", 900, 1100), prog("a", 1500, 2500),
            prog("a", 2000, 2100), prog("a", 500, 1000), prog("a", 1200, 1300, MANUAL)))
        // For window 1000..2000, a500-1000 ends exactly at the start and a2000-2100 starts exactly
        // at the end; both are left out. Results are sorted by channel, then start, and the MANUAL
        // row is excluded.
        assertEquals(listOf("a1500", "b900", "b1100"),
            dao.observeProgramsForSourceInWindow(ERSATZ_TV, 1000, 2000).first().map { it.title })
        // Cutoff 1100 removes only a500-1000. b900-1100 ends exactly at the cutoff and stays, so
        // only programmes that ended strictly before it are deleted.
        dao.deleteExpiredPrograms(1100)
        assertEquals(listOf("a1500", "a2000", "b900", "b1100"),
            dao.observeProgramsForSourceInWindow(ERSATZ_TV, 0, 5000).first().map { it.title })
        assertEquals(1, dao.observeProgramCount(MANUAL).first())
    }

    @Test
    fun `a channel list observer re-emits re-sorted after a favourite is set`() = runBlocking {
        val dao = db.channelDao()
        dao.insertChannels(listOf(ch("m", 1, MANUAL), ch("n", 2, MANUAL)))
        val seen = mutableListOf<List<String>>()
        withTimeout(10_000) {
            dao.observeChannelsBySource(MANUAL).onEach { list ->
                seen += list.map { it.channelId }
                // The favourite is set inside the first emission. first{} then waits for a list
                // whose head is a favourite, and withTimeout fails the test if no new emission
                // arrives.
                if (seen.size == 1) dao.setFavorite("n", MANUAL, true)
            }.first { it.first().isFavorite }
        }
        // Two emissions are expected: number order m, n, then n moved ahead once it is a
        // favourite.
        assertEquals(listOf(listOf("m", "n"), listOf("n", "m")), seen)
    }
}
