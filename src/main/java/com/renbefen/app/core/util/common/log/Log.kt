/*
 * Sends debug, info and warning messages, each with an optional throwable, to android.util.Log
 * under one shared tag; only d returns the write result.
 */
package com.renbefen.app.core.util.common.log

object Log {
    @JvmStatic @JvmOverloads
    fun d(msg: String, tr: Throwable? = null): Int {
        return  android.util.Log.d("ClashMetaForAndroid", msg, tr)
    }

    @JvmStatic @JvmOverloads
    fun i(msg: String, tr: Throwable? = null) {
        android.util.Log.i("ClashMetaForAndroid", msg, tr)
    }

    @JvmStatic @JvmOverloads
    fun w(msg: String, tr: Throwable? = null) {
        android.util.Log.w("ClashMetaForAndroid", msg, tr)
    }
}
