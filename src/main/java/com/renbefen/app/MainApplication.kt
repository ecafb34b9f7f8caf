package com.renbefen.app

import android.app.Application
import com.renbefen.app.core.util.common.Global

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        Global.application_ = this
    }
}
