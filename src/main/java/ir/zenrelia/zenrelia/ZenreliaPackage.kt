/*
 * Hands React Native two native modules and no view managers; the tests read the modules by
 * position, so their order matters.
 */
package ir.zenrelia.zenrelia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class ZenreliaPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) =
      listOf(BuildFlavorModule(reactContext), MatomoBridgeModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}
