/*
 * Hosts the Flutter UI: picks a screen orientation at startup, registers the native channel
 * handlers on the Flutter engine, and sends back presses to Dart. configureFlutterEngine must run
 * before the first back press, because it assigns backChannel, which the back callback uses.
 * groupsChannel and activeGroupsChannel are both registered as engine plugins and refreshed from
 * main. main loops while active and reacts to BaseActivity events.
 */
package com.renbefen.app.flutter

import android.annotation.SuppressLint
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import com.renbefen.app.BaseActivity
import com.renbefen.app.BaseActivity.Event
import com.renbefen.app.flutter.handler.ActiveGroupsChannel
import com.renbefen.app.flutter.handler.DiagnosticsChannel
import com.renbefen.app.flutter.handler.EventHandler
import com.renbefen.app.flutter.handler.GroupsChannel
import com.renbefen.app.flutter.handler.MethodHandler
import com.renbefen.app.remote.Remote
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select

class FlutterMainActivity : BaseActivity() {
    lateinit var backChannel: MethodChannel

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The device counts as a TV when any one of three checks holds: it declares leanback, its
        // UI mode is television, or it has no touchscreen.
        val isTv = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)

        if (isTv) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            val configuration = resources.configuration
            // On non-TV devices, only screens with a smallest width of 600dp or more get full user
            // rotation; smaller screens leave requestedOrientation unchanged.
            if (configuration.smallestScreenWidthDp >= 600) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
            }
        }
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back presses go to Dart instead of the default handling; this needs
                    // backChannel, which configureFlutterEngine assigns.
                    backChannel.invokeMethod("back", null)
                }
            },
        )
    }


    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Generated plugins are registered unless hasBody is true; a null fragment or a null
        // delegate also leads to registration.
        if (flutterFragment == null || flutterFragment?.delegate?.hasBody != true) {
            GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine)
        }
        // The Dart side must use this same channel name to receive the back calls.
        backChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.renbefen.app/back")
        flutterEngine.plugins.add(MethodHandler(this, lifecycleScope))
        flutterEngine.plugins.add(EventHandler(this, lifecycleScope))
        flutterEngine.plugins.add(groupsChannel)
        flutterEngine.plugins.add(activeGroupsChannel)
        flutterEngine.plugins.add(DiagnosticsChannel(applicationContext, lifecycleScope))
    }

    /**
     * These are held as fields so that main updates the same instances that were registered as
     * plugins.
     */
    val activeGroupsChannel = ActiveGroupsChannel(this, lifecycleScope)
    val groupsChannel = GroupsChannel(lifecycleScope)

    override suspend fun main() {
        while (isActive) {
            select<Unit> {
                events.onReceive {
                    // Only these three events trigger work; every other event is ignored.
                    when (it) {
                        Event.ClashModeChanged -> {
                            // A mode change refreshes the group list and then re-initializes the
                            // mode state.
                            groupsChannel.updateGroups()
                            activeGroupsChannel.initializeClashMode()
                        }

                        Event.ServiceRecreated -> {
                            activeGroupsChannel.updateClashMode()
                        }

                        Event.ProfileLoaded -> {
                            groupsChannel.updateGroups()
                        }

                        else -> {}
                    }
                }
                Remote.broadcasts.clashRunning.value
            }
        }
    }
}
