// Stands in for Flutter's FlutterEngine (minified a_2), its DartExecutor and FlutterRenderer.
package io.flutter.embedding.engine

import android.graphics.SurfaceTexture
import c3.Messenger
import io.flutter.view.TextureRegistry

open class a_2 {
    private val executor = DartExecutor()
    private val renderer = FlutterRenderer()
    private val listeners = ArrayList<b_2>()

    fun k(): DartExecutor = executor

    fun t(): FlutterRenderer = renderer

    /** addEngineLifecycleListener. */
    fun e(listener: b_2) {
        listeners.add(listener)
    }

    /** Tells every lifecycle listener that the engine goes away. */
    fun destroy() {
        // Only notifies the listeners; Flutter's destroy also tears down plugins, the Dart
        // executor and the native engine.
        for (listener in ArrayList(listeners)) listener.c()
    }

    /** EngineLifecycleListener: a onPreEngineRestart, c onEngineWillDestroy. */
    interface b_2 {
        fun a()
        fun c()
    }
}

class DartExecutor {
    private val messenger = Messenger()

    fun j(): Messenger = messenger
}

class FlutterRenderer {
    private var nextId = 0L

    /** createSurfaceTexture: a new texture with the next id of this engine. */
    fun c(): TextureRegistry.SurfaceTextureEntry {
        val id = nextId++
        val texture = SurfaceTexture(id.toInt())
        return object : TextureRegistry.SurfaceTextureEntry {
            override fun id() = id
            override fun surfaceTexture() = texture
            // Releases only the texture; Flutter also unregisters it from the engine.
            override fun release() = texture.release()
        }
    }
}
