/*
 * Opens the desktop Room database that stores analysis events. The database is the file
 * analysis.db, in a folder under the user's AppData\Roaming. It uses the bundled SQLite driver and
 * runs queries on Dispatchers.IO. getRoomDatabase builds a new database object on each call, and
 * the folder is checked on every build.
 */
package com.talvilia.dataanalysis.db

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.driver.bundled.BundledSQLiteDriver

import java.io.File

import kotlinx.coroutines.Dispatchers

private fun getDatabaseBuilder(): RoomDatabase.Builder<DataAnalysisInnerDatabase> {
    // deleteDbFile removes this directory recursively, taking this file with it.
    val dbFile = File(analysisDbFileDir(), "analysis.db")
    return Room.databaseBuilder<DataAnalysisInnerDatabase>(
       name = dbFile.absolutePath,
       factory = { DataAnalysisDatabaseConstructor.initialize() }
    )
}

/**
 * Path must stay identical to dbFileDir in DataAnalysisScope.
 */
fun analysisDbFileDir(): File{
    //获取用户的AppData目录
    val dir = File(System.getProperty("user.home") + File.separator +"AppData" + File.separator +
                "Roaming" + File.separator + "CashRegister" + File.separator +
                "Db" + File.separator + "analysis")
    //确保目录存在
    if (!dir.exists()){
        // Creates missing parents as well, so the folder comes back on the next call after
        // deleteDbFile removed it.
        dir.mkdirs()
    }
    return dir
}

internal fun getRoomDatabase(): DataAnalysisInnerDatabase {
    return getDatabaseBuilder()
        .setQueryCoroutineContext(Dispatchers.IO)
        .setDriver(BundledSQLiteDriver())
        .build()
}
