// Stand-ins for the Matomo SDK's track helper (e_2) and ecommerce items (c_2), which no registry
// here serves: one event, ecommerce order or screen view as Matomo tracking API parameters.
package bc

import org.json.JSONArray

class e_2 private constructor() {
  private val params = linkedMapOf<String, String>()
  private var named = "url" // what d(text) sets: a screen view's url, then its title; an event's name

  fun a(id: Int, value: String) = set("dimension$id", value)

  fun b(category: String, action: String) = set("e_c", category).set("e_a", action).also { named = "e_n" }

  fun c(orderId: String, grandTotal: Int) = set("idgoal", "0").set("ec_id", orderId).set("revenue", money(grandTotal))

  fun d(text: String) = set(named, text).also { if (named == "url") named = "action_name" }

  fun d(items: c_2) = set("ec_items", "$items")

  fun e(value: Float) = set("e_v", "$value")

  fun c(tracker: zb.e_2) = tracker.queue(params)

  private fun set(key: String, value: String) = apply { params[key] = value }

  companion object {
    fun e() = e_2()

    fun money(hundredths: Int) = java.math.BigDecimal.valueOf(hundredths.toLong(), 2).toPlainString()
  }
}

/** Sent as [[sku, name, category, price, quantity], ...]. */
class c_2 : JSONArray() {
  fun a(item: a_2) {
    put(item)
  }

  class a_2(sku: String) : JSONArray(listOf(sku, "", "", "0.00", 1)) {
    fun c(name: String) = apply { put(1, name) }

    fun b(category: String) = apply { put(2, category) }

    fun d(price: Int) = apply { put(3, e_2.money(price)) }

    fun e(quantity: Int) = apply { put(4, quantity) }
  }
}
