/*
 * Wires native plugins into a FlutterEngine. It runs AppInitializer before the superclass
 * onCreate, attaches the player, download and permission plugins in E after super.E, and passes
 * permission results on to DownloadPlugin.
 */
package org.calrofen.androidtv

import android.os.Bundle
import io.flutter.embedding.android.d_2
import io.flutter.embedding.engine.FlutterEngine
import org.calrofen.androidtv.download.DownloadPlugin
import permissions.PermissionHelper
import app.player.PlayerPlugin
import startup.AppInitializer

class MainActivity : d_2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so app-wide setup is done before any superclass work.
        AppInitializer.initialize(applicationContext)
        super.onCreate(savedInstanceState)
    }

    override fun E(flutterEngine: FlutterEngine) {
        super.E(flutterEngine)
        PlayerPlugin.attach(flutterEngine, applicationContext)
        DownloadPlugin.register(flutterEngine, this)
        PermissionHelper.install(flutterEngine, this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // DownloadPlugin gets only the request code and grant results, after the superclass has
        // handled them.
        DownloadPlugin.onPermissionsResult(requestCode, grantResults)
    }
}
