// Stand-in Matomo server: takes the tracker's hits on 127.0.0.1, keeps and prints their parameters.
package matomo

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Keeps each hit's query parameters in a list and answers 204, while real Matomo stores hits for
 * its reports.
 */
class MatomoServer : AutoCloseable {
  val hits = mutableListOf<Map<String, String>>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") {
      hits += it.requestURI.rawQuery.split("&").associate { p -> p.substringBefore("=") to URLDecoder.decode(p.substringAfter("="), "UTF-8") }
      println("Matomo server received: ${hits.last()}")
      it.sendResponseHeaders(204, -1)
      it.close()
    }
    start()
  }
  val url = "http://127.0.0.1:${server.address.port}/matomo.php"

  override fun close() = server.stop(0)
}
