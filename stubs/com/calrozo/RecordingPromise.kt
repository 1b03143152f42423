// Stand-in for JavaScript's side of a promise: records how a native module settled it.
package com.calrozo

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class RecordingPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  /** Waits for a module that settles on its own thread. */
  fun await(): RecordingPromise = apply { check(settled.await(10, TimeUnit.SECONDS)) { "promise never settled" } }

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  /**
   * A null code stays null here, where React Native's PromiseImpl sends EUNSPECIFIED; and a second
   * settle overwrites the first, which PromiseImpl ignores.
   */
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    this.code = code
    this.message = message ?: throwable?.message
    settled.countDown()
  }

  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  @Deprecated("as in Promise") override fun reject(message: String) = reject(null, message, null, null)
}
