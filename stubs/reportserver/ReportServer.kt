/*
 * Stand-in for the report server, which can't be had here: takes the POST at /bury/data/statApp,
 * prints each event it receives and answers 200. Start it with the port to listen on.
 */
package reportserver

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

fun main(args: Array<String>) {
    val server = HttpServer.create(InetSocketAddress(args[0].toInt()), 0)
    server.createContext("/bury/data/statApp") { exchange ->
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
        for (data in body.getJSONArray("dataList")) {
            val event = JSONObject(data as String)
            println("event=${event.opt("event")} time=${event.opt("time")} properties=${event.opt("properties")}")
        }
        exchange.sendResponseHeaders(200, -1)
        exchange.close()
    }
    server.start()
    println("Report server listening on port ${server.address.port}")
}
