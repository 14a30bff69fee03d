/*
 * Checks two things about dataAnalysisDatabaseScopeCancel: it blocks until a job already running
 * in the analysis scope ends, and jobs launched afterwards are cancelled before their body runs.
 */
package com.talvilia.dataanalysis

import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Cancels the process's one analysis scope: Surefire runs each test class in a JVM of its own.
class DataAnalysisScopeCancelTest {
    @Test
    fun cancelWaitsForRunningWorkAndTakesNoMore() {
        // Holds the cancel back until the job has started; otherwise cancel could stop it before
        // it ran.
        val started = CountDownLatch(1)
        var finished = false
        getDataAnalysisDbScope().launch {
            started.countDown()
            // A blocking sleep has no suspension point, so finished becomes true only if cancel
            // really waited.
            Thread.sleep(300)
            finished = true
        }
        started.await()
        dataAnalysisDatabaseScopeCancel()
        assertTrue(finished)

        var ran = false
        val late = getDataAnalysisDbScope().launch { ran = true }
        runBlocking { late.join() }
        assertTrue(late.isCancelled)
        assertFalse(ran)
    }
}
