/*
 * Lets Room build the database by returning a new DataAnalysisInnerDatabase_Impl on each call.
 */
package com.talvilia.dataanalysis.db

import androidx.room.RoomDatabaseConstructor

object DataAnalysisDatabaseConstructor: RoomDatabaseConstructor<DataAnalysisInnerDatabase> {
    override fun initialize(): DataAnalysisInnerDatabase {
        return DataAnalysisInnerDatabase_Impl()
    }
}
