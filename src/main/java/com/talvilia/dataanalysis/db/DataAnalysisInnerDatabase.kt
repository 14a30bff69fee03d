/*
 * Defines the Room database at schema version 1, with TrackEvent as its only entity, and exposes
 * the event DAO.
 */
package com.talvilia.dataanalysis.db

import androidx.room.Database
import androidx.room.RoomDatabase

import com.talvilia.dataanalysis.dao.DataAnalysisDao

import unnamed.TrackEvent

@Database(entities = [TrackEvent::class], version = 1)
abstract class DataAnalysisInnerDatabase : RoomDatabase() {
    abstract fun dataAnalysisDao(): DataAnalysisDao
}
