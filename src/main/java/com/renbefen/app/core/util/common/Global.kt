/*
 * Coroutine scope on the IO dispatcher for app-wide work that also holds the application; assign
 * application_ before reading application, or the lateinit access throws.
 */
package com.renbefen.app.core.util.common

import android.app.Application
import com.renbefen.app.MainApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object Global : CoroutineScope by CoroutineScope(Dispatchers.IO) {
    val application: Application
        get() = application_

    lateinit var application_: MainApplication
}
