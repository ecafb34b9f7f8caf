package com.renbefen.app.core.util.common.util

import com.renbefen.app.core.util.common.Global

/**
 * The running app's package name, read by the constants classes when they load.
 */
@JvmField
val packageName: String = Global.application.packageName
