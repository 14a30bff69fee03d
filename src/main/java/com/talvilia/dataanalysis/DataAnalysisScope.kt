/*
 * Runs database work on one shared IO coroutine scope and manages the analysis data folder under
 * the user's roaming AppData. An exception that reaches the scope's handler deletes that whole
 * folder. Cancelling the scope is final and blocks until its job completes.
 */
package com.talvilia.dataanalysis

import java.io.File

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

private val dataAnalysisExceptionHandler =
    CoroutineExceptionHandler { _, exception ->
        print("userConfigExceptionHandler ${exception.stackTraceToString()}")
        deleteDbFile()
    }

fun getDataAnalysisExceptionHandler(): CoroutineExceptionHandler = dataAnalysisExceptionHandler

/**
 * SupervisorJob keeps one failed operation from cancelling the others.
 */
private val dataAnalysisDbScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + dataAnalysisExceptionHandler)

fun getDataAnalysisDbScope(): CoroutineScope = dataAnalysisDbScope

/**
 * 确保所有数据库操作都在结构化并发框架内执行
 */
suspend fun <T> performUserConfigDatabaseOperation(operation: suspend () -> T): T {
    // Errors from async return through await to the caller, not to the handler. Cancelling the
    // caller stops the wait but not the operation.
    return dataAnalysisDbScope.async {
        operation()
    }.await()
}


private fun dbFileDir(): File {
    // 获取用户的AppData目录
    val dir = File(
        System.getProperty("user.home")
                + File.separator + "AppData"
                + File.separator + "Roaming"
                + File.separator + "CashRegister"
                + File.separator + "Db"
                + File.separator + "analysis"
    )
    // 确保目录存在
    if (!dir.exists()) {
        dir.mkdirs()
    }
    return dir
}

fun deleteDbFile(): Boolean {
    // dbFileDir recreates a missing folder, so false mostly means deletion failed partway.
    val dir = dbFileDir()
    return if (dir.exists() && dir.isDirectory) {
       dir.deleteRecursively()
    } else false
}

/**
 * 取消数据库作用域并等待清理完成
 */
fun dataAnalysisDatabaseScopeCancel() {
    // After cancel, any new work started on this scope is cancelled at once.
    dataAnalysisDbScope.cancel()
    runBlocking {
        // 等待所有协程在该作用域中完成
        dataAnalysisDbScope.coroutineContext[Job]?.join()
    }
}
