/*
 * Runs BuriedPointDataUtil end to end against an in-process HttpServer on a free port. Before each
 * test, the system property buriedPoint.reportUrl is pointed at that server, and the event table
 * and the list of received requests are emptied. Each test then tracks events or calls sendData,
 * waits for the analysis scope's jobs and reads what the server parsed. The server can run a hook
 * while a request is open and answers with a chosen status. Logged errors are checked by capturing
 * System.err, where fsLogger's lines are expected.
 */
package com.talvilia.dataanalysis.utils

import com.sun.net.httpserver.HttpServer
import com.talvilia.dataanalysis.db.DataAnalysisDatabase
import com.talvilia.dataanalysis.getDataAnalysisDbScope
import com.talvilia.device.Win32API
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import unnamed.TrackEvent

class BuriedPointDataUtilTest {
    companion object {
        private const val PATH = "/bury/data/statApp"
        // What the server received: each request's path and its dataList, parsed.
        private val requests = Collections.synchronizedList(mutableListOf<Pair<String, List<JSONObject>>>())
        /**
         * The status each request is answered with; 302 also adds a Location header.
         */
        private var status = 200
        // Runs in the server while it handles a request.
        @Volatile private var duringRequest: () -> Unit = {}
        private lateinit var server: HttpServer
        private lateinit var reportUrl: String

        @BeforeAll
        @JvmStatic
        fun startServer() {
            // Port 0 lets the system choose a free port, which is read back into reportUrl below.
            server = HttpServer.create(InetSocketAddress(0), 0)
            server.createContext("/") { exchange ->
                val path = exchange.requestURI.path
                val dataList = JSONObject(exchange.requestBody.readBytes().decodeToString()).getJSONArray("dataList")
                // Each dataList element is JSON text in a string, parsed here so that events()
                // yields objects.
                requests += path to dataList.map { JSONObject(it as String) }
                // Runs before the response is sent, while sendData is still waiting on this
                // request.
                duringRequest()
                // The redirect target is the same handler, so it answers 302 again.
                if (status == 302) exchange.responseHeaders.add("Location", "$path/moved")
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(status, -1)
                exchange.close()
            }
            server.start()
            reportUrl = "http://localhost:${server.address.port}$PATH"
        }

        @AfterAll
        @JvmStatic
        fun stopServer() = server.stop(0)
    }

    private val dao = DataAnalysisDatabase.instance.dataAnalysisDao()

    @BeforeEach
    fun reset() = runBlocking {
        // Set before every test because failuresAreLoggedAndTheEventsKept points it at a closed
        // port.
        System.setProperty("buriedPoint.reportUrl", reportUrl)
        status = 200
        duringRequest = {}
        dao.deleteAll()
        requests.clear()
    }

    private fun awaitScope() = runBlocking {
        // trackEvent and the report calls return before storing and sending, so the test waits for
        // the jobs they left in the scope.
        getDataAnalysisDbScope().coroutineContext.job.children.forEach { it.join() }
    }

    /**
     * Events from all requests, in the order they were received.
     */
    private fun events(): List<JSONObject> = requests.flatMap { it.second }

    /**
     * The old stream is restored in finally, so a failing block still gives back System.err.
     */
    private fun stderrOf(block: () -> Unit): String {
        val err = System.err
        val captured = ByteArrayOutputStream()
        System.setErr(PrintStream(captured, true))
        try {
            block()
        } finally {
            System.setErr(err)
        }
        return captured.toString()
    }

    @Test
    fun presetPropertiesGoWithEveryEvent() = runBlocking {
        // An empty user id leaves login_id out of the event, as checked below.
        BuriedPointDataUtil.initBuriedPointConfig("", "SN-1", "shop-1", "3.2.0")
        BuriedPointDataUtil.trackEvent("First", null)
        awaitScope()
        BuriedPointDataUtil.initBuriedPointConfig("user-1", "SN-1", "shop-1", "3.2.0")
        BuriedPointDataUtil.trackEvent("Second", null)
        awaitScope()

        // Destructuring needs at least two events, taken in the order they were sent.
        val (first, second) = events()
        val systemInfo = Win32API.getWindowsSystemInfo()
        val expected = mapOf("device_id" to "SN-1", "sn" to "SN-1", "shopId" to "shop-1", "app_version" to "3.2.0") + systemInfo
        for (event in listOf(first, second)) {
            // Only the expected keys are compared, so other fields in the event do not fail the
            // check.
            assertEquals(expected, expected.keys.associateWith { event.getString(it) })
        }
        assertFalse(first.has("login_id"))
        assertEquals("user-1", second.getString("login_id"))
    }

    private fun assertPrintEvent(name: String, printId: String) {
        val event = events().single()
        assertEquals(name, event.getString("event"))
        val properties = event.getJSONObject("properties")
        // offlineMode = true is sent as offline_mode 1, and code is 1 in both print events.
        assertEquals(listOf(printId, 1, 1), listOf("print_id", "code", "offline_mode").map { properties.get(it) })
    }

    @Test
    fun printTaskEnqueueReportsItsMode() = runBlocking {
        BuriedPointDataUtil.reportPrintTaskEnqueue("print-1", offlineMode = true)
        awaitScope()
        assertPrintEvent("WinPrinterTaskEnqueueNew", "print-1")
    }

    @Test
    fun printTaskCompletedCarriesTheModeOfItsEnqueue() = runBlocking {
        BuriedPointDataUtil.reportPrintTaskEnqueue("print-2", offlineMode = true)
        awaitScope()
        // Cleared so the completion is the only event left to check.
        requests.clear()
        BuriedPointDataUtil.reportPrintTaskCompleted("print-2")
        awaitScope()
        assertPrintEvent("WinPrinterTaskCompletedNew", "print-2")
    }

    @Test
    fun trackEventNestsCustomPropertiesAndEmptiesTheTable() = runBlocking {
        val date = Date(0)
        // The same Date is sent under two keys to check that only paid_at is formatted with
        // TimeUtils in Locale.CHINA; the value under time is not.
        BuriedPointDataUtil.trackEvent("Custom", JSONObject().put("name", "x").put("paid_at", date).put("time", date))
        awaitScope()

        val event = events().single()
        assertEquals("Custom", event.getString("event"))
        assertFalse(event.has("name"))
        val properties = event.getJSONObject("properties")
        assertEquals("x", properties.getString("name"))
        assertEquals(TimeUtils.formatDate(date, Locale.CHINA), properties.getString("paid_at"))
        assertNotEquals(TimeUtils.formatDate(date, Locale.CHINA), properties.getString("time"))
        // The table is empty once the send succeeds.
        assertEquals(0, dao.getAllCount())
    }

    @Test
    fun sendsAtMostThirtyEventsARequest() = runBlocking {
        // 31 stored events go out as one request of 30 and one of 1, in the order they were
        // stored.
        dao.insertEventList((1..31).map { TrackEvent(data = JSONObject().put("event", "e$it").toString()) })
        BuriedPointDataUtil.sendData()

        assertEquals(listOf(30, 1), requests.map { it.second.size })
        assertEquals((1..31).map { "e$it" }, events().map { it.getString("event") })
        assertEquals(0, dao.getAllCount())
    }

    @Test
    fun followsOneRedirectOnly() = runBlocking {
        // The redirected request gets 302 again, and that second redirect is not followed: the
        // error is logged and the event stays stored.
        status = 302
        dao.insertEvent(TrackEvent(data = JSONObject().put("event", "e").toString()))
        val log = stderrOf { runBlocking { BuriedPointDataUtil.sendData() } }

        assertEquals(listOf(PATH, "$PATH/moved"), requests.map { it.first })
        assertEquals(listOf("e", "e"), events().map { it.getString("event") })
        assertTrue(log.contains("ERROR fsLogger - Events send Error"), log)
        // The event is still in the table because the send failed.
        assertEquals(1, dao.getAllCount())
    }

    @Test
    fun failuresAreLoggedAndTheEventsKept() = runBlocking {
        // A 500 answer is logged as a send error, and the event is kept.
        status = 500
        dao.insertEvent(TrackEvent(data = "{}"))
        val answered = stderrOf { runBlocking { BuriedPointDataUtil.sendData() } }
        assertTrue(answered.contains("ERROR fsLogger - Events send Error"), answered)
        assertEquals(1, dao.getAllCount())

        // The socket is closed once its port is read, so connecting to that port is refused and
        // logged as a connection error.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("buriedPoint.reportUrl", "http://localhost:$closedPort$PATH")
        dao.insertEvent(TrackEvent(data = "{}"))
        val unreachable = stderrOf { runBlocking { BuriedPointDataUtil.sendData() } }
        assertTrue(unreachable.contains("ERROR fsLogger - Events send Error: Connection error"), unreachable)
        // Both failed events stay in the table.
        assertEquals(2, dao.getAllCount())
    }

    @Test
    fun anEventStoredDuringAFlushIsKeptAndSentOnce() = runBlocking {
        dao.insertEvent(TrackEvent(data = JSONObject().put("event", "First").toString()))
        // The hook clears itself so that it runs only during the first request. It stores Second
        // while First is being sent and sleeps so the insert ends before the answer. Second must
        // survive the deletion of First's batch and be sent exactly once.
        duringRequest = {
            duringRequest = {}
            runBlocking { BuriedPointDataUtil.trackEvent("Second", null) }
            Thread.sleep(500)
        }
        BuriedPointDataUtil.sendData()
        // Waits for the insert and send that trackEvent started from inside the hook.
        awaitScope()

        assertEquals(listOf("First", "Second"), events().map { it.getString("event") })
        assertEquals(0, dao.getAllCount())
    }
}
