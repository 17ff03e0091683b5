/*
 * Turns JavaScript analytics calls into builder chains that are handed to the tracker held by
 * MainApplication. Each promise resolves on success and is rejected with a call-specific code on
 * any Throwable. Visit dimensions set through setVisitDimension live in an instance map and are
 * added to every event, order and screen call. Event and screen dimensions are merged over them.
 * Each track call passes its builder to c with the tracker, then calls a() on the tracker.
 */
package ir.zenrelia.zenrelia

import bc.c_2
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import kotlin.math.roundToInt
import zb.e_2

/**
 * Native Matomo analytics bridge for JS.
 * Provides async methods: setUserId, setVisitDimension, trackEvent, trackOrder, trackScreen.
 */
class MatomoBridgeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  companion object {
    /**
     * trackEvent skips passing a value when JavaScript sends exactly -1.0, so -1.0 cannot be sent
     * as a real value.
     */
    private const val NO_VALUE_SENTINEL = -1.0
  }

  /**
   * Kept per module instance and changed only by setVisitDimension; keys are the truncated
   * dimension ids.
   */
  private val visitDimensions = mutableMapOf<Int, String>()
  private val appTrackingBaseUrl = "https://app.example"

  override fun getName(): String = "MatomoBridge"

  private fun getTracker(): e_2 {
    // The cast runs inside each caller's try, so an application that is not a MainApplication
    // makes every bridge call reject.
    return (reactApplicationContext.applicationContext as MainApplication).tracker
  }

  private fun mergedDimensions(
    eventDimensions: ReadableMap?
  ): MutableMap<Int, String> {
    // Builds a fresh map, so visitDimensions itself is never changed. Event keys that parse as
    // ints override visit entries, while other keys and blank values are skipped, e.g. visit
    // {1:"a"} with event {"1":"b","x":"c"} gives {1:"b"}.
    val merged = mutableMapOf<Int, String>()
    merged.putAll(visitDimensions)
    eventDimensions?.let { eventMap ->
      val iterator = eventMap.keySetIterator()
      while (iterator.hasNextKey()) {
        val key = iterator.nextKey()
        val dimensionId = key.toIntOrNull() ?: continue
        val value = eventMap.getString(key)?.takeIf { it.isNotBlank() } ?: continue
        merged[dimensionId] = value
      }
    }
    return merged
  }

  @ReactMethod
  fun setUserId(userId: String?, promise: Promise) {
    try {
      getTracker().l(userId)
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject("MATOMO_USER_ID", e)
    }
  }

  @ReactMethod
  fun setVisitDimension(dimensionId: Double, value: String?, promise: Promise) {
    // Truncates toward zero, e.g. 3.9 becomes 3; a null or blank value removes the dimension
    // instead of storing it.
    val dimId = dimensionId.toInt()
    try {
      if (value.isNullOrBlank()) {
        visitDimensions.remove(dimId)
      } else {
        visitDimensions[dimId] = value
      }
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject("MATOMO_VISIT_DIMENSION", e)
    }
  }

  @ReactMethod
  fun trackEvent(
      category: String,
      action: String,
      name: String?,
      value: Double,
      eventDimensions: ReadableMap?,
      promise: Promise
  ) {
    try {
      var builder = bc.e_2.e()
      mergedDimensions(eventDimensions).forEach { (id, dimValue) ->
        builder = builder.a(id, dimValue)
      }
      builder
          .b(category, action)
          .apply { if (!name.isNullOrBlank()) d(name) }
          .apply { if (value != NO_VALUE_SENTINEL) e(value.toFloat()) }
          .c(getTracker())
      getTracker().a()
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject("MATOMO_EVENT", e)
    }
  }

  @ReactMethod
  fun trackOrder(orderId: String, revenue: Double, items: ReadableArray?, promise: Promise) {
    try {
      var builder = bc.e_2.e()
      // Orders take only the visit dimensions; this method has no per-order dimension map.
      visitDimensions.forEach { (id, value) -> builder = builder.a(id, value) }
      val matomoItems = c_2()
      if (items != null) {
        for (i in 0 until items.size()) {
          val itemMap = items.getMap(i) ?: continue
          val sku = itemMap.getString("item_id")
          // Items without item_id are dropped entirely.
          if (sku != null) {
            val product = c_2.a_2(sku)
            itemMap.getString("item_name")?.takeIf { it.isNotBlank() }?.let { product.c(it) }
            itemMap.getString("item_category")?.takeIf { it.isNotBlank() }?.let { product.b(it) }
            if (itemMap.hasKey("price") && !itemMap.isNull("price")) {
              // Price is sent in hundredths, rounded to the nearest, e.g. 19.99 becomes 1999.
              product.d((itemMap.getDouble("price") * 100).roundToInt())
            }
            if (itemMap.hasKey("quantity") && !itemMap.isNull("quantity")) {
              // Quantity is truncated, e.g. 2.7 becomes 2.
              product.e(itemMap.getDouble("quantity").toInt())
            }
            matomoItems.a(product)
          }
        }
      }
      // Revenue is passed in hundredths like price, e.g. 12.5 becomes 1250.
      builder
          .c(orderId, (revenue * 100).roundToInt())
          .d(matomoItems)
          .c(getTracker())
      getTracker().a()
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject("MATOMO_ORDER", e)
    }
  }

  @ReactMethod
  fun trackScreen(
      path: String,
      title: String,
      viewDimensions: ReadableMap?,
      promise: Promise
  ) {
    try {
      // Ensures one leading slash before joining with the base URL, e.g. "home" becomes "/home",
      // while a path already starting with "/" is kept as is.
      val normalizedPath = if (path.startsWith("/")) path else "/$path"
      val url = "$appTrackingBaseUrl$normalizedPath"
      var builder = bc.e_2.e()
      mergedDimensions(viewDimensions).forEach { (id, value) ->
        builder = builder.a(id, value)
      }
      builder
          .d(url)
          .d(title)
          .c(getTracker())
      getTracker().a()
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject("MATOMO_SCREEN", e)
    }
  }
}
