/*
 * Debug-only logging helpers that forward to Logger, tagged with the calling object, plus a
 * component timer. period stores start times in the shared timePeriodMap under the component's
 * attrs() string, so each start call must come before its matching end call.
 */
package com.obvatro.manager

import com.obvatro.App
import com.obvatro.component.common.DCommonCompProtocol
import unnamed.Logger

object DLog {
  var timePeriodMap: MutableMap<String, Long> = mutableMapOf()

  /**
   * An instance of Foo with identity hash 255 gets the tag Foo(ff), which keeps instances of one
   * class apart.
   */
  private fun Any.asTag(): String =
    javaClass.simpleName + "(" + System.identityHashCode(this).toString(16) + ")"

  fun d(cls: Any, msg: String?) {
    if (App.debugMode) Logger.logDebug(cls.asTag(), msg ?: "")
  }

  fun e(cls: Any, msg: String) {
    if (App.debugMode) Logger.logError(cls.asTag(), msg)
  }

  fun exception(cls: Any, exception: Exception) {
    if (App.debugMode) Logger.logWarn(cls.asTag(), exception.stackTraceToString())
  }

  fun i(cls: Any, msg: String) {
    if (App.debugMode) Logger.logInfo(cls.asTag(), msg)
  }

  /** Caller's file, method and line, taken from the current stack trace. */
  fun logInfo(): String {
    // Index 4 is a fixed stack depth, so adding or removing a call in between changes which frame
    // is reported.
    val element = Thread.currentThread().stackTrace[4]
    return StringBuffer()
      .append("[${element.fileName}]")
      .append("[${element.methodName}]")
      .append("[Row:${element.lineNumber}]")
      .toString()
  }

  fun v(cls: Any, msg: String) {
    if (App.debugMode) Logger.logVerbose(cls.asTag(), msg)
  }

  fun w(cls: Any, msg: String) {
    if (App.debugMode) Logger.logWarn(cls.asTag(), msg)
  }

  /** Records the start time of a component, or logs the elapsed seconds since its start. */
  fun period(cls: DCommonCompProtocol, start: Boolean) {
    val globalState = App.globalState
    if (!globalState.debugMode || !globalState.releaseOnly) return

    if (start) {
      timePeriodMap[cls.attrs().toString()] = System.nanoTime()
    } else {
      // An end call with no recorded start gives 0 and logs 0.000000. Entries are never removed,
      // so repeated end calls all measure from one start.
      val nanoSec = timePeriodMap.get(cls.attrs().toString())?.let {
        System.nanoTime() - it
      } ?: 0L
      if (nanoSec >= 0L) {
        // For example, 1,500,000,000 ns prints as 1.500000.
        val period = "%.6f".format((nanoSec / 1_000_000_000.0f))
        Logger.logError("CompSpeedCheck", "Speed Check - Comp Log  period: [$period],${logInfo()}, ${cls.attrs().attributesData}")
      }
    }
  }
}
