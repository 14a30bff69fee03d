/*
 * performUserConfigDatabaseOperation must return its block's value and rethrow its exception, with
 * the analysis folder left in place. An uncaught failure in an analysis-scope job must delete that
 * folder.
 */
package com.talvilia.dataanalysis

import com.talvilia.dataanalysis.db.analysisDbFileDir
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DataAnalysisScopeTest {
    @Test
    fun operationReturnsItsResultAndRethrowsItsFailure() = runBlocking {
        // Called first so that the folder exists even if the other test in this class deleted it.
        val dir = analysisDbFileDir()
        assertEquals(42, performUserConfigDatabaseOperation { 42 })
        assertThrows(IllegalStateException::class.java) {
            runBlocking { performUserConfigDatabaseOperation { error("boom") } }
        }
        assertTrue(dir.isDirectory)
    }

    @Test
    fun uncaughtFailureInTheScopeDeletesTheAnalysisFolder() = runBlocking {
        val dir = analysisDbFileDir()
        // Holds in either test order because analysisDbFileDir recreates the folder.
        assertTrue(dir.isDirectory)
        getDataAnalysisDbScope().launch { error("boom") }.join()
        assertFalse(dir.exists())
    }
}
