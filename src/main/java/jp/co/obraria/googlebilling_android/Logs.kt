/*
 * Wraps android.util.Log with one fixed tag, with one method per log level from verbose to error.
 */
package jp.co.obraria.googlebilling_android

import android.util.Log

public class Logs {
    val logTag = "GoogleBilling_Android"

    /**
     * Each method passes the throwable on only when one is given, so the stack trace is logged
     * alongside the message.
     */
    fun logVerbose(msg: String, exception: Throwable? = null) {
        if(exception == null) { Log.v(logTag, msg) }
        else { Log.v(logTag, msg, exception) }
    }
    fun logDebug(msg: String, exception: Throwable? = null) {
        if(exception == null) { Log.d(logTag, msg) }
        else { Log.d(logTag, msg, exception) }
    }
    fun logInfo(msg: String, exception: Throwable? = null) {
        if(exception == null) { Log.i(logTag, msg) }
        else { Log.i(logTag, msg, exception) }
    }
    fun logWarn(msg: String, exception: Throwable? = null) {
        if(exception == null) { Log.w(logTag, msg) }
        else { Log.w(logTag, msg, exception) }
    }
    fun logError(msg: String, exception: Throwable? = null) {
        if(exception == null) { Log.e(logTag, msg) }
        else { Log.e(logTag, msg, exception) }
    }
}
