/*
 * Records analytics events, stores each one as a JSON row in a local database and posts the stored
 * rows to a report endpoint in batches. initBuriedPointConfig fills the shared ids and preset
 * properties that later events copy. trackEvent and the two print-task reporters built on it merge
 * those presets with the caller's properties and pass the result to enqueueEventMessage, which
 * inserts the row on the database scope and then calls sendData. sendData holds a mutex, reads
 * every stored event, sends them in slices of 30 through sendHttpRequest and deletes only the rows
 * that were sent. Events tracked before initBuriedPointConfig carry no preset properties and no
 * login id.
 */
package com.talvilia.dataanalysis.utils

import com.talvilia.dataanalysis.getDataAnalysisDbScope
import com.talvilia.dataanalysis.db.DataAnalysisDatabase
import com.talvilia.dataanalysis.exception.ConnectErrorException
import com.talvilia.dataanalysis.exception.InvalidDataException
import com.talvilia.dataanalysis.exception.ResponseErrorException
import com.talvilia.device.Win32API
import com.talvilia.logging.fsLogger
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject
import unnamed.TrackEvent

@Suppress("DEPRECATION")
object BuriedPointDataUtil {
    // Read at each send, so the JVM property buriedPoint.reportUrl can point it at another server.
    private val URL_DATA_REPORT get() = System.getProperty("buriedPoint.reportUrl", "https://report.example/bury/data/statApp")
    /**
     * Used only in the Content-Type header; the body bytes are encoded with Charsets.UTF_8
     * directly.
     */
    private const val CHARSET_UTF8 = "UTF-8"

    // 用户Id
    private var loginId: String? = null
    // 设备序列号
    private var deviceId: String? = null
    // 店铺Id
    private var shopId: String? = null
    // 常设属性
    private val preSetProperties = JSONObject()
    /**
     * The mode from the latest reportPrintTaskEnqueue, used by reportPrintTaskCompleted when its
     * printId has no recorded mode.
     */
    private var offlineMode: Boolean = false
    // 各打印任务入队时的离线模式
    private val printTaskOfflineModes = Collections.synchronizedMap(HashMap<String?, Boolean>())
    // One flush at a time, so no event is read and sent by two flushes.
    private val sendDataLock = Mutex()
    // 打印任务入队
    private const val EVENT_PRINTER_TASK_ENQUEUE = "WinPrinterTaskEnqueueNew"
    // 打印任务完成:正常打印完成     离线打印，完成后，等网络恢复，打印开始，离线打印完成
    private const val EVENT_PRINTER_TASK_COMPLETED = "WinPrinterTaskCompletedNew"

    /**
     * 初始化，设置常设属性
     */
    fun initBuriedPointConfig(
        loginId: String,
        deviceId: String,
        shopId: String,
        appVersion: String
    ) {
        this.loginId = loginId
        this.deviceId = deviceId
        this.shopId = shopId
        // This is the shared preSetProperties object, so a second call overwrites these keys in
        // place and keeps any other keys already there.
        val properties = preSetProperties
        val systemInfo = Win32API.getWindowsSystemInfo()
        properties.put("app_id", "YOUR_APP_ID")
        properties.put("app_name", "码上餐厅收银机Windows版")
        properties.put("app_version", appVersion)

        properties.put("lib", "Windows")
        properties.put("lib_version", systemInfo["lib_version"])

        properties.put("os_version", systemInfo["os_version"])
        properties.put("device_model", systemInfo["device_model"])

        properties.put("sn", deviceId)
        properties.put("shopId", shopId)
    }

    /**
     * Copies source's keys into dest, first dropping any dest key that equals a source key
     * ignoring case, so "Time" and "time" never both survive. A null source counts as empty, and a
     * null dest returns source itself. Callers here pass a fresh dest, so the result is a new
     * object. For example, source {"Shop":1} and dest {"shop":2,"x":3} give {"x":3,"Shop":1}. An
     * exception is logged, and dest is returned as far as it was merged.
     */
    private fun mergeSuperJSONObject(source: JSONObject?, dest: JSONObject?): JSONObject {
        val srcObj = source ?: JSONObject()
        if (dest == null) {
            return srcObj
        }
        try {
            // 先移除 dest 中与 source 同名（忽略大小写）的键
            for (key1 in srcObj.keys()) {
                val destIterator = dest.keys()
                while (destIterator.hasNext()) {
                    val key2 = destIterator.next()
                    if (key1.isNotBlank() && key1.equals(key2, true)) {
                        destIterator.remove()
                    }
                }
            }
            IfPrimaryToStringThenPut(srcObj, dest)
        } catch (ex: Exception) {
            fsLogger.debug(ex.stackTraceToString())
        }
        return dest
    }

    /**
     * Copies every entry of source into dest. Date values become formatted strings, except under
     * the key "time", and other values are put unchanged. A failure part-way is logged, and the
     * keys already copied stay in dest.
     */
    private fun IfPrimaryToStringThenPut(source: JSONObject, dest: JSONObject) {
        try {
            val superPropertiesIterator = source.keys()
            while (superPropertiesIterator.hasNext()) {
                val key = superPropertiesIterator.next()
                val value = source.get(key)
                // For example, {"due": <Date>} is stored as TimeUtils.formatDate(date,
                // Locale.CHINA), but {"time": <Date>} keeps the Date object.
                if (value is Date && "time" != key) {
                    dest.put(key, TimeUtils.formatDate(value, Locale.CHINA))
                } else {
                    dest.put(key, value)
                }
            }
        } catch (ex: Exception) {
            fsLogger.debug(ex.stackTraceToString())
        }
    }

    /**
     * 打印任务入队
     * @param printId 打印Id
     * @param offlineMode 离线模式
     */
    suspend fun reportPrintTaskEnqueue(printId: String?, offlineMode: Boolean = false) {
        // Kept per printId so that the task's reportPrintTaskCompleted reports the same mode.
        this.offlineMode = offlineMode
        // A null printId is a valid key. The map is synchronized because enqueue and completion
        // may run on different coroutines.
        printTaskOfflineModes[printId] = offlineMode
        val properties = JSONObject()
        properties.put("print_id", printId)
        // "code" and "offline_mode" always carry the same value: 1 for offline, 0 otherwise.
        properties.put("code", if (offlineMode) 1 else 0)
        properties.put("offline_mode", if (offlineMode) 1 else 0)
        trackEvent(eventName = EVENT_PRINTER_TASK_ENQUEUE, properties = properties)
    }

    /**
     * 打印任务完成：
     * 离线打印，完成后，等网络恢复，打印开始，离线打印完成
     * @param printId 打印Id
     */
    suspend fun reportPrintTaskCompleted(printId: String?) {
        val properties = JSONObject()
        properties.put("print_id", printId)
        // The mode recorded for this printId; the last enqueued mode when none was recorded.
        val offlineMode = printTaskOfflineModes.remove(printId) ?: offlineMode
        properties.put("code", if (offlineMode) 1 else 0)
        properties.put("offline_mode", if (offlineMode) 1 else 0)
        trackEvent(EVENT_PRINTER_TASK_COMPLETED, properties)
    }

    /**
     * 记录事件，数据先缓存到本地数据库，再上报。
     *
     * @param eventName  事件的名称
     * @param properties 事件的属性
     */
    suspend fun trackEvent(eventName: String, properties: JSONObject?) {
        try {
            // Both merges write into fresh objects. trackEventInternal adds time, event and ids to
            // presetProperties, and without this copy those per-event fields would pile up in the
            // shared preSetProperties. The caller's properties object also stays unchanged.
            val eventProperties = mergeSuperJSONObject(properties, JSONObject())

            val presetProperties = mergeSuperJSONObject(preSetProperties, JSONObject())

            trackEventInternal(eventName, eventProperties, presetProperties)
        } catch (e: JSONException) {
            // Only JSONException is converted. Other exceptions from the merge or insert launch
            // reach the caller unchanged.
            throw InvalidDataException("Unexpected property")
        }
    }

    /**
     * 埋点事件
     * @param eventName 事件名
     * @param customProperties 自定义属性
     * @param presetProperties 预设属性
     */
    @Throws(JSONException::class, InvalidDataException::class)
    private suspend fun trackEventInternal(eventName: String, customProperties: JSONObject, presetProperties: JSONObject) {
        // The event time is taken here, when tracking happens, not when the row is inserted or
        // sent.
        val eventTime = System.currentTimeMillis()
        try {
            // A random int that may be negative. If this fails, the error is logged and the event
            // is still recorded without a track_id.
            presetProperties.put("track_id", SecureRandom().nextInt())
        } catch (e: Exception) {
            fsLogger.error(e.stackTraceToString())
        }
        presetProperties.put("time", eventTime)
        presetProperties.put("type", "track")
        // login_id is added only when it is non-blank, whereas device_id is always put.
        if (!loginId.isNullOrBlank()) {
            presetProperties.put("login_id", loginId)
        }
        presetProperties.put("device_id", deviceId)
        presetProperties.put("event", eventName)
        // Presets and ids sit at the top level, and the caller's properties nest under
        // "properties", for example
        // {"type":"track","event":"WinPrinterTaskEnqueueNew","time":…,"properties":{"print_id":…}}.
        presetProperties.put("properties", customProperties)
        // enqueueEventMessage only launches the insert, so this log line may run before the row is
        // stored.
        enqueueEventMessage(presetProperties)
        fsLogger.debug("track event:\n" + JSONUtils.formatJson(presetProperties.toString()))
    }

    /**
     * 事件入队
     * @param eventJson 事件 Json对象
     */
    private suspend fun enqueueEventMessage(eventJson: JSONObject) {
        // Runs on the database scope, so trackEvent waits for neither the insert nor the upload.
        // Failures here are logged and not passed to the caller.
        getDataAnalysisDbScope().launch {
            try {
                val dao = DataAnalysisDatabase.instance.dataAnalysisDao()
                dao.insertEvent(TrackEvent(data = eventJson.toString(), created_at = System.currentTimeMillis()))
                val currentCount = dao.getAllCount()
                fsLogger.debug("Current db count: $currentCount")
                if (currentCount < 0) {
                    val errorMessage = "Failed to enqueue the event: $eventJson"
                    fsLogger.debug(errorMessage)
                }
                // Every insert triggers a flush of everything stored, so rows left by an earlier
                // failed send are retried with the next event.
                sendData()
            } catch (e: Exception) {
                fsLogger.debug("enqueueEventMessage error:$e")
            }
        }
    }

    /**
     * 发送数据
     */
    internal suspend fun sendData() {
        // Concurrent flushes wait here instead of reading the same rows.
        sendDataLock.withLock {
            // Rows inserted after this read are not in trackEvents, so this flush neither sends
            // nor deletes them.
            val trackEvents = DataAnalysisDatabase.instance.dataAnalysisDao().getAllEvents()
            if (trackEvents.isEmpty()) {
                return
            }
            // Each element is the raw JSON string stored for one event, in the order the DAO
            // returns them.
            val dataList = Array(trackEvents.size) {
                trackEvents[it].data
            }
            var errorMessage: String? = null
            // Events before front have been sent.
            var front = 0
            try {
                val mapData = HashMap<String, Any>()
                // 每次请求最多发送的事件数
                val requestSize = 30
                // With 65 events, the slices are [0,30), [30,60) and [60,65), and front becomes
                // 30, 60 and then 65.
                var rear = requestSize
                while (front < dataList.size) {
                    if (rear > dataList.size) {
                        rear = dataList.size
                    }
                    mapData.clear()
                    // JSONObject(Map) turns the string array into a JSON array of strings, so the
                    // body is {"dataList":["{…}","{…}"]}, with each event sent as an embedded
                    // string.
                    mapData["dataList"] = dataList.copyOfRange(front, rear)
                    val sendData = JSONObject(mapData)
                    if (sendData.toString().isNotBlank()) {
                        // An exception here stops the loop, so the remaining slices are not sent and stay stored.
                        sendHttpRequest(URL_DATA_REPORT, jsonData = sendData.toString(), isRedirects = false)
                    }
                    front = rear
                    rear += requestSize
                }
            } catch (e: ConnectErrorException) {
                errorMessage = "Connection error: ${e.message}"
            } catch (e: ResponseErrorException) {
                errorMessage = "ResponseErrorException: ${e.message}"
            } catch (e: Exception) {
                errorMessage = "Exception: ${e.message}"
            } finally {
                // An empty errorMessage means every slice went out, so all rows that were read are
                // deleted.
                if (errorMessage.isNullOrBlank()) {
                    fsLogger.debug("Events flushed.")
                    deleteAll(trackEvents)
                    fsLogger.debug("Events db delete.")
                } else {
                    fsLogger.error("Events send Error: $errorMessage")
                    // Only the rows from slices already sent are removed. For example, if the
                    // second of three slices fails, front is 30, so rows 0 to 29 are deleted and
                    // the other 35 wait for the next flush.
                    deleteAll(trackEvents.subList(0, front))
                    fsLogger.debug("Events db delete.")
                }
            }
        }
    }

    // Deletes only the given events, so one stored while they were sent is kept.
    private suspend fun deleteAll(trackEvents: List<TrackEvent>) {
        DataAnalysisDatabase.instance.dataAnalysisDao().deleteEventList(trackEvents)
    }

    /**
     * Posts jsonData and returns normally only on a 2xx status. IOExceptions become
     * ConnectErrorException, and other statuses become ResponseErrorException. isRedirects is
     * false on the first call and true on the single redirected call, so at most one redirect is
     * followed.
     */
    @Throws(ConnectErrorException::class, ResponseErrorException::class)
    private fun sendHttpRequest(path: String, jsonData: String, isRedirects: Boolean) {
        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var out: OutputStream? = null
        var bout: BufferedOutputStream? = null
        try {
            val url = URL(path)
            connection =  url.openConnection() as HttpURLConnection
            // Automatic redirects are off, so the redirect is handled below by posting the same
            // body again to the Location target.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.doInput = true
            connection.useCaches = false

            connection.setRequestProperty("Content-Type", "application/Json; charset=$CHARSET_UTF8")
            // Timeouts are in milliseconds: 30 seconds each to connect and to read.
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            out = connection.outputStream
            bout = BufferedOutputStream(out)
            bout.write(jsonData.toByteArray(Charsets.UTF_8))
            bout.flush()
            val responseCode = connection.responseCode
            fsLogger.debug("responseCode: $responseCode")

            // The request is retried only when AnalysisNetworkUtil accepts the code and gives a
            // non-blank location. Otherwise the 3xx response falls through and is treated as a
            // failure below.
            if (!isRedirects && AnalysisNetworkUtil.needRedirects(responseCode)) {
                val location = AnalysisNetworkUtil.getLocation(connection, path)
                if (!location.isNullOrBlank()) {
                    // The first connection is released before the new request. The finally block
                    // runs closeStream again, and errors from closing twice are only logged.
                    closeStream(bout, out, null, connection)
                    sendHttpRequest(location, jsonData, true)
                    return
                }
            }
            // For error statuses, getInputStream throws. A 404 or 410 gives FileNotFoundException,
            // and the error body is read instead. Other 4xx or 5xx codes throw a plain
            // IOException, which reaches the outer catch as ConnectErrorException.
            try {
                inputStream = connection.inputStream
            } catch (e: FileNotFoundException) {
                inputStream = connection.errorStream
            }
            val responseBody = slurp(iStream = inputStream!!)
            inputStream.close()
            // Clearing the reference stops the finally block from closing the stream again.
            inputStream = null
            val responseText = String(responseBody)
            fsLogger.debug("responseBody: $responseText")

            if (responseCode in 200..299) {
                fsLogger.debug("valid message: \n$jsonData")
            } else {
                fsLogger.debug("invalid message: \n$jsonData")
                fsLogger.debug(String.format(Locale.CHINA, "ret_code: %d", responseCode))
                fsLogger.debug(String.format(Locale.CHINA, "ret_content: %s", responseText))
            }
            // A non-2xx status is raised after its body has been logged, so sendData keeps every
            // row from this slice onward.
            if (responseCode < 200 || responseCode >= 300) {
                val errorMessage = String.format("flush failure with response '%s', the response code is '%d'", responseText, responseCode)
                throw ResponseErrorException(errorMessage, responseCode)
            }
        } catch (e: IOException) {
            throw ConnectErrorException(e)
        } finally {
            closeStream(bout, out, inputStream, connection)
        }
    }

    /**
     * Closes each non-null resource in turn. Each close has its own try, so one failure is logged
     * and does not skip the rest.
     */
    private fun closeStream(bout: BufferedOutputStream?, out: OutputStream?, inputStream: InputStream?, connection: HttpURLConnection?) {
        if (bout != null) {
            try {
                bout.close()
            } catch (e: Exception) {
                fsLogger.debug(e.message)
            }
        }
        if (null != out) {
            try {
                out.close()
            } catch (e: Exception) {
                fsLogger.debug(e.message)
            }
        }
        if (null != inputStream) {
            try {
                inputStream.close()
            } catch (e: Exception) {
                fsLogger.debug(e.message)
            }
        }
        if (null != connection) {
            try {
                connection.disconnect()
            } catch (e: Exception) {
                fsLogger.debug(e.message)
            }
        }
    }

    /**
     * Reads the stream to end-of-stream in 8192-byte chunks and returns all bytes. It does not
     * close the stream; the caller does that.
     */
    private fun slurp(iStream: InputStream): ByteArray {
        val buffer = ByteArrayOutputStream()

        var nRead: Int
        val data = ByteArray(8192)

        while (iStream.read(data, 0, data.size).also { nRead = it } != -1) {
            buffer.write(data, 0, nRead)
        }

        buffer.flush()

        return buffer.toByteArray()
    }
}
