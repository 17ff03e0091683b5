/*
 * Gives React Native a host loading the stock package and ZenreliaPackage, and holds the app's one
 * tracker.
 */
package ir.zenrelia.zenrelia

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import zb.e_2

class MainApplication : Application(), ReactApplication {
  /**
   * Built on first read, so matomo.url set before then replaces the default URL.
   */
  val tracker by lazy { e_2(System.getProperty("matomo.url", "https://matomo.example/matomo.php"), 1) }

  override val reactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages() = listOf(MainReactPackage(), ZenreliaPackage())

        override fun getUseDeveloperSupport() = false
      }
}
