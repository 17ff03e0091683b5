package ir.zenrelia.zenrelia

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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication

/** React Native's part: the modules that the app's ReactNativeHost gives, called as JS would. */
@RunWith(RobolectricTestRunner::class)
abstract class ReactNative {
  val server = MatomoServer().also { System.setProperty("matomo.url", it.url) }
  val modules by lazy {
    val host = (getApplication() as ReactApplication).reactNativeHost
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }.invoke(host)
    (packages as List<*>).filterIsInstance<ZenreliaPackage>()[0].createNativeModules(BridgeReactContext(getApplication()))
  }
  val flavor by lazy { modules[0] as BuildFlavorModule }
  val matomo by lazy { modules[1] as MatomoBridgeModule }

  @After fun stop() = server.close()

  fun js(call: (Promise) -> Unit): String {
    var outcome = "unsettled"
    call(object : PromiseImpl(null, null) {
      override fun resolve(value: Any?) {
        outcome = "resolved $value"
      }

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
