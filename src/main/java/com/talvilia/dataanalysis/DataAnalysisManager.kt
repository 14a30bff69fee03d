/*
 * Names an empty singleton object that holds no state or behavior.
 */
package com.talvilia.dataanalysis

object DataAnalysisManager
