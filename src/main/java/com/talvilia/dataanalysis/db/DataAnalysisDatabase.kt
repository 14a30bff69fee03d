/*
 * Creates the database lazily on first access and reuses it thereafter.
 */
package com.talvilia.dataanalysis.db

object DataAnalysisDatabase {
    val instance: DataAnalysisInnerDatabase by lazy { getRoomDatabase() }
}
