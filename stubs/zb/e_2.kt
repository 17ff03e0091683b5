// Stand-in for the Matomo SDK's tracker (no registry here serves the SDK): queues hits, and
// dispatches them to the Matomo HTTP tracking API.
package zb

import java.net.URL
import java.net.URLEncoder

class e_2(private val apiUrl: String, private val siteId: Int) {
  private val queue = mutableListOf<Map<String, String>>()
  private var userId: String? = null

  fun l(userId: String?) {
    this.userId = userId
  }

  fun queue(hit: Map<String, String>) {
    queue += hit + listOfNotNull(userId?.let { "uid" to it }) + mapOf("idsite" to "$siteId", "rec" to "1")
  }

  fun a() {
    queue.toList().also { queue.clear() }.forEach { hit ->
      URL("$apiUrl?" + hit.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }).readBytes()
    }
  }
}
