// Stands in for Flutter's io.flutter.view.TextureRegistry (only its SurfaceTextureEntry is used).
package io.flutter.view

import android.graphics.SurfaceTexture

interface TextureRegistry {
    interface SurfaceTextureEntry {
        fun id(): Long
        fun surfaceTexture(): SurfaceTexture
        fun release()
    }
}
