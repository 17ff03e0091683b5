/*
 * Drives the native modules under Robolectric as JavaScript would: each test gets a local HTTP
 * server that records tracking hits, takes the modules from the app's ReactNativeHost, and settles
 * calls through a recording promise. JobsTest checks each result or hit; Example only prints them.
 */
package ir.zenrelia.zenrelia

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap.of
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableMap
import matomo.MatomoServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.annotation.Config

/** React Native's part: the modules that the app's ReactNativeHost gives, called as JS would. */
@RunWith(RobolectricTestRunner::class)
abstract class ReactNative {
  /**
   * Built before MainApplication's lazy tracker is first read, so hits go to this server.
   */
  val server = MatomoServer().also { System.setProperty("matomo.url", it.url) }
  val modules by lazy {
    val host = (getApplication() as ReactApplication).reactNativeHost
    // getPackages is protected, so reflection reaches it; the call still runs the app's override.
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }.invoke(host)
    (packages as List<*>).filterIsInstance<ZenreliaPackage>()[0].createNativeModules(BridgeReactContext(getApplication()))
  }
  /**
   * Positions follow ZenreliaPackage's list order.
   */
  val flavor by lazy { modules[0] as BuildFlavorModule }
  val matomo by lazy { modules[1] as MatomoBridgeModule }

  /**
   * Each test has its own instance and server; this frees the port.
   */
  @After fun stop() = server.close()

  /**
   * Reports how the promise settled, e.g. "resolved null" or "rejected MATOMO_EVENT"; a call that
   * settles later or never gives "unsettled".
   */
  fun js(call: (Promise) -> Unit): String {
    var outcome = "unsettled"
    call(object : PromiseImpl(null, null) {
      override fun resolve(value: Any?) {
        outcome = "resolved $value"
      }

      // Only the code is kept for comparison.
      override fun reject(code: String?, message: String?, e: Throwable?, userInfo: WritableMap?) {
        outcome = "rejected $code"
      }
    })
    return outcome
  }
}

/** Calls each job once, as JS would, and prints what came back. */
class Example : ReactNative() {
  @Test fun run() {
    println("constants: ${flavor.constants}, getFlavor(): ${flavor.getFlavor()}")
    // The second consume gets null: the URL is handed out once.
    BuildFlavorModule.setPendingUrl("zenrelia://plans/7")
    println("consumePendingUrl(): ${flavor.consumePendingUrl()}, then ${flavor.consumePendingUrl()}")
    println("setUserId: " + js { matomo.setUserId("user-42", it) })
    println("setVisitDimension: " + js { matomo.setVisitDimension(1.0, "premium", it) })
    println("trackEvent: " + js { matomo.trackEvent("plans", "open", "yoga", 3.0, of("2", "evening"), it) })
    val items = JavaOnlyArray.of(of("item_id", "p7", "item_name", "Yoga", "price", 19.99, "quantity", 1.0), of("item_id", "p8", "quantity", 2.0))
    println("trackOrder: " + js { matomo.trackOrder("order-1", 19.99, items, it) })
    println("trackScreen: " + js { matomo.trackScreen("plans", "Plans", null, it) })
  }
}

class JobsTest : ReactNative() {
  /**
   * Fails unless the call resolved with null and exactly one hit arrived; idsite and rec are
   * dropped so tests compare what the module set.
   */
  private fun hit(call: (Promise) -> Unit): Map<String, String> {
    assertEquals("resolved null", js(call))
    return server.hits.single() - setOf("idsite", "rec")
  }

  @Test fun constants() = assertEquals(mapOf("flavor" to "apk"), flavor.constants)

  @Test fun getFlavor() = assertEquals("apk", flavor.getFlavor())

  /**
   * The blank URL does not replace the pending one.
   */
  @Test fun pendingUrlOnceAndBlankIgnored() {
    BuildFlavorModule.setPendingUrl("a://b")
    BuildFlavorModule.setPendingUrl(" ")
    assertEquals(listOf("a://b", null), listOf(flavor.consumePendingUrl(), flavor.consumePendingUrl()))
  }

  @Test fun userId() {
    js { matomo.setUserId("u", it) }
    assertEquals("u", hit { matomo.trackScreen("/", "", null, it) }["uid"])
  }

  /**
   * Index 3.7 is cut to 3, so "a" lands in dimension3; the blank value removes dimension4.
   */
  @Test fun visitDimensionTruncatedAndBlankRemoves() {
    js { matomo.setVisitDimension(3.7, "a", it) }
    js { matomo.setVisitDimension(4.0, "b", it) }
    js { matomo.setVisitDimension(4.0, " ", it) }
    val hit = hit { matomo.trackScreen("/", "", null, it) }
    assertEquals(listOf("a", null), listOf(hit["dimension3"], hit["dimension4"]))
  }

  /**
   * Event dimension 1 beats the visit's, the blank event value keeps the visit's "w", key "x" is
   * dropped, and 2.0 is sent as "2.0".
   */
  @Test fun eventMergesDimensions() {
    js { matomo.setVisitDimension(1.0, "v", it) }
    js { matomo.setVisitDimension(2.0, "w", it) }
    val hit = hit { matomo.trackEvent("c", "a", "n", 2.0, of("1", "e", "x", "y", "2", " "), it) }
    assertEquals(mapOf("dimension1" to "e", "dimension2" to "w", "e_c" to "c", "e_a" to "a", "e_n" to "n", "e_v" to "2.0"), hit)
  }

  /**
   * Value -1.0 and a blank name are both left out.
   */
  @Test fun eventLeavesOutNoValueAndBlankName() =
      assertEquals(setOf("e_c", "e_a"), hit { matomo.trackEvent("c", "a", " ", -1.0, null, it) }.keys)

  /**
   * 19.99 goes through hundredths (1999) back to "19.99"; the item without item_id is dropped, and
   * missing fields give empty strings, "0.00" and quantity 1.
   */
  @Test fun orderInHundredths() {
    js { matomo.setVisitDimension(1.0, "v", it) }
    val items = JavaOnlyArray.of(of("item_id", "s", "item_name", "n", "item_category", "c", "price", 19.99, "quantity", 2.0),
        of("item_name", "dropped"), of("item_id", "t", "price", null))
    val ecItems = """[["s","n","c","19.99",2],["t","","","0.00",1]]"""
    assertEquals(mapOf("dimension1" to "v", "idgoal" to "0", "ec_id" to "o", "revenue" to "19.99", "ec_items" to ecItems),
        hit { matomo.trackOrder("o", 19.99, items, it) })
  }

  @Test fun screenGetsLeadingSlash() =
      assertEquals(mapOf("dimension5" to "s", "url" to "https://app.example/p", "action_name" to "P"),
          hit { matomo.trackScreen("p", "P", of("5", "s"), it) })

  @Test fun appRegistersModules() = assertEquals(listOf("BuildFlavor", "MatomoBridge"), modules.map { it.name })

  /**
   * With the server closed dispatch fails, and each call rejects with its own code.
   */
  @Test fun rejectsWhenDispatchFails() {
    server.close()
    val outcomes = listOf(js { matomo.trackEvent("c", "a", null, 1.0, null, it) }, js { matomo.trackOrder("o", 1.0, null, it) },
        js { matomo.trackScreen("/", "", null, it) })
    assertEquals(listOf("rejected MATOMO_EVENT", "rejected MATOMO_ORDER", "rejected MATOMO_SCREEN"), outcomes)
  }

  /**
   * Config swaps in a plain Application, so no MainApplication exists.
   */
  @Test @Config(application = Application::class) fun rejectsWithoutMainApplication() =
      assertEquals("rejected MATOMO_USER_ID", js { MatomoBridgeModule(BridgeReactContext(getApplication())).setUserId("u", it) })
}
