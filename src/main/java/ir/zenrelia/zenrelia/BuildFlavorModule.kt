/*
 * Reports a fixed "apk" flavor to JavaScript, both as a constant and as a synchronous call, and
 * keeps one pending URL in a shared companion field that setPendingUrl fills and consumePendingUrl
 * hands out once.
 */
package ir.zenrelia.zenrelia

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class BuildFlavorModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "BuildFlavor"

  override fun getConstants(): Map<String, Any> {
    return mapOf("flavor" to "apk")
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getFlavor(): String = "apk"

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun consumePendingUrl(): String? = takePendingUrl()

  companion object {
    @Volatile
    private var pendingUrl: String? = null

    fun setPendingUrl(url: String?) {
      // Null or blank input keeps the earlier URL.
      if (!url.isNullOrBlank()) {
        pendingUrl = url
      }
    }

    fun takePendingUrl(): String? {
      // The field is cleared after it is read, so a second call returns null.
      val value = pendingUrl
      pendingUrl = null
      return value
    }
  }
}
