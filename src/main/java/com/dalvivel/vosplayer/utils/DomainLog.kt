/*
 * Sends each message to Android's Log and also forwards it to every registered listener, prefixed
 * with its level name, such as "DEBUG". Listeners are wrapped callbacks held in a copy-on-write
 * list, so adding or clearing them while a log call iterates does not disturb that iteration. Each
 * delivery starts a new thread, so callbacks run off the caller's thread, in no guaranteed order,
 * and may arrive after the matching Log call.
 */
package com.dalvivel.vosplayer.utils

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

typealias LogCallback = (message: String, error: Throwable?) -> Unit

internal object DomainLog {
  fun v(tag: String, msg: String) {
    for (listener in listeners) {
      listener.onLog("VERBOSE $msg")
    }
    Log.v(tag, msg)
  }

  fun v(tag: String, msg: String, tr: Throwable?) {
    for (listener in listeners) {
      listener.onLog("VERBOSE $msg", tr)
    }
    Log.v(tag, msg, tr)
  }

  fun d(tag: String, msg: String) {
    for (listener in listeners) {
      listener.onLog("DEBUG $msg")
    }
    Log.d(tag, msg)
  }

  fun d(tag: String, msg: String, tr: Throwable?) {
    for (listener in listeners) {
      listener.onLog("DEBUG $msg", tr)
    }
    Log.d(tag, msg, tr)
  }

  fun i(tag: String, msg: String) {
    for (listener in listeners) {
      listener.onLog("INFO $msg")
    }
    Log.i(tag, msg)
  }

  fun i(tag: String, msg: String, tr: Throwable?) {
    for (listener in listeners) {
      listener.onLog("INFO $msg", tr)
    }
    Log.i(tag, msg, tr)
  }

  fun w(tag: String, msg: String) {
    for (listener in listeners) {
      listener.onLog("WARN $msg")
    }
    Log.w(tag, msg)
  }

  fun w(tag: String, msg: String, tr: Throwable?) {
    for (listener in listeners) {
      listener.onLog("WARN $msg", tr)
    }
    Log.w(tag, msg, tr)
  }

  fun e(tag: String, msg: String) {
    for (listener in listeners) {
      listener.onLog("ERROR $msg")
    }
    Log.e(tag, msg)
  }

  fun e(tag: String, msg: String, tr: Throwable?) {
    for (listener in listeners) {
      listener.onLog("ERROR $msg", tr)
    }
    Log.e(tag, msg, tr)
  }

  /**
   * Every log method notifies listeners before calling Log, and it passes them only the prefixed
   * message and throwable, not the tag.
   */
  private val listeners = CopyOnWriteArrayList<LogListener>()

  fun addListener(callback: LogCallback) {
    listeners.add(LogListener(callback))
  }

  fun clearListener() {
    listeners.clear()
  }

  class LogListener(
    val callback: LogCallback = { _, _ -> },
  ) {
    // The error defaults to null, so the single-message log methods can share this path.
    fun onLog(message: String, error: Throwable? = null) {
      thread {
        callback(message, error)
      }
    }
  }
}
