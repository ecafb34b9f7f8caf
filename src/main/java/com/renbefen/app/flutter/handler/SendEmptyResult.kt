package com.renbefen.app.flutter.handler

import io.flutter.plugin.common.MethodChannel

// Replies with an empty string; any failure while replying is ignored.
internal suspend fun sendEmptyResult(result: MethodChannel.Result) { runCatching { result.success("") } }
