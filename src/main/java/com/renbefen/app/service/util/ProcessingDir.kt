package com.renbefen.app.service.util

import android.content.Context
import java.io.File

/** Root of the profiles' working copies: `<uuid>/config.yaml` and `<uuid>/providers`. */
val Context.processingDir: File
    get() = filesDir.resolve("processing")
