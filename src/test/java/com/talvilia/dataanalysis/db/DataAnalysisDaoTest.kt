/*
 * Runs the DAO against the real database file. It inserts single events and lists, and checks
 * counts and insertion order. Update and delete go by id and return the number of rows they
 * changed, which is 0 for an id not in the table. It also checks that the file is under the user's
 * AppData folder.
 */
package com.talvilia.dataanalysis.db

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import unnamed.TrackEvent

class DataAnalysisDaoTest {
    @Test
    fun storesUpdatesAndDeletesEvents() = runBlocking {
        val dao = DataAnalysisDatabase.instance.dataAnalysisDao()
        // The file persists between runs, so the table is emptied before counting.
        dao.deleteAll()
        val id = dao.insertEvent(TrackEvent(data = "a", created_at = 1))
        dao.insertEventList(listOf(TrackEvent(data = "b", created_at = 2), TrackEvent(data = "c", created_at = 3)))
        assertEquals(3, dao.getAllCount())
        assertEquals(listOf("a", "b", "c"), dao.getAllEvents().map { it.data })

        assertEquals(1, dao.updateEvent(TrackEvent(id, "a2", 4)))
        // An id that no row has changes nothing and returns 0 instead of throwing.
        assertEquals(0, dao.updateEvent(TrackEvent(id + 100, "x", 5)))
        assertEquals(TrackEvent(id, "a2", 4), dao.getAllEvents().first { it.id == id })

        // Only the id is given, so deletion matches on the key alone.
        assertEquals(1, dao.deleteEvent(TrackEvent(id = id)))
        assertEquals(listOf("b", "c"), dao.getAllEvents().map { it.data })
        dao.deleteAll()
        assertEquals(0, dao.getAllCount())

        val home = System.getProperty("user.home")
        assertTrue(File(home, "AppData/Roaming/CashRegister/Db/analysis/analysis.db").isFile)
    }
}
