// Stands in for Flutter's FlutterActivity (minified d_2): makes the engine and lets the app configure it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class d_2 : Activity() {
    /** The engine of this activity; the console (the Dart side) talks through it. */
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike Flutter's activity, which starts the Dart entrypoint, this engine runs no Dart
        // code.
        flutterEngine = FlutterEngine()
        E(flutterEngine)
    }

    /** configureFlutterEngine. */
    open fun E(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine.destroy()
        super.onDestroy()
    }
}
