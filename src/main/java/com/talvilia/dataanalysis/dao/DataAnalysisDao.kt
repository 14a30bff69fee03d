/*
 * Declares the suspending Room calls for tracked events kept in the data_buried_point table.
 */
package com.talvilia.dataanalysis.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import unnamed.TrackEvent

@Dao
interface DataAnalysisDao {

    /**
     * 单条插入
     */
    @Insert
    suspend fun insertEvent(event: TrackEvent):Long

    /**
     * 批量插入
     */
    @Insert
    suspend fun insertEventList(eventList: List<TrackEvent>)

    /**
     * Update and delete match rows by primary key and return how many rows changed.
     */
    @Update
    suspend fun updateEvent(event: TrackEvent):Int

    @Delete
    suspend fun deleteEvent(event: TrackEvent):Int

    /**
     * 批量删除
     */
    @Delete
    suspend fun deleteEventList(eventList: List<TrackEvent>):Int

    /**
     * Clears every row without loading any rows first.
     */
    @Query("DELETE FROM data_buried_point")
    suspend fun deleteAll()

    /**
     * Loads the whole table into memory as one list.
     */
    @Query("SELECT * FROM data_buried_point")
    suspend fun getAllEvents(): List<TrackEvent>

    @Query("SELECT COUNT(*) FROM data_buried_point")
    suspend fun getAllCount():Int
}
