package com.talvilia.dataanalysis.utils

import java.net.HttpURLConnection
import java.net.URL

object AnalysisNetworkUtil {
    fun needRedirects(responseCode: Int): Boolean =
        responseCode in listOf(300, 301, 302, 303, 307, 308)

    /**
     * The Location header resolved against the requested path, or null when there is none.
     */
    fun getLocation(connection: HttpURLConnection, path: String): String? =
        connection.getHeaderField("Location")?.let { URL(URL(path), it).toString() }
}
