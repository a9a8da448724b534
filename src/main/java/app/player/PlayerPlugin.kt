/*
 * Bridges a Flutter method channel to VideoPlayer instances. attach builds one handler and passes
 * it to both channel.e and engine.e. The handler keeps a map from id to player. "create" takes an
 * entry from engine.t().c(), and that entry's id keys both the map and a per-player event channel.
 * Every other call finds its player through the "id" argument. A throwable from any call is logged
 * and answered as "player_error". "disposeAll" and both lifecycle callbacks a() and c() release
 * every player.
 */
package app.player

import android.content.Context
import android.util.Log
import c3.d_2
import c3.j_2
import c3.k_2
import io.flutter.embedding.engine.a_2

/**
 * Registers the [VideoPlayer] method channel:
 *   create  -> { id }
 *   open / play / pause / seekTo / setSpeed / setSubtitles / addSubtitles / setSubtitle / relink / dispose
 * Events are streamed back on `org.calrofen.androidtv/player/events/<id>`
 */
object PlayerPlugin {
    fun attach(engine: a_2, context: Context) {
        // The application context is kept, so the handler never holds a shorter-lived context.
        val appContext = context.applicationContext
        val handler = PlayerHandler(engine, appContext)
        handler.channel.e(handler)
        engine.e(handler)
    }

    private class PlayerHandler(
        private val engine: a_2,
        private val context: Context,
    ) : k_2.c_2, a_2.b_2 {

        val channel = k_2(engine.k().j(), "org.calrofen.androidtv/player")
        /**
         * Only players that were built successfully are stored here, and each is removed before it
         * is released.
         */
        private val players = HashMap<Long, VideoPlayer>()

        override fun b(call: j_2, result: k_2.d_2) {
            try {
                when (call.a) {
                    "create" -> createPlayer(result)
                    "disposeAll" -> {
                        releaseAll()
                        result.a(null)
                    }
                    else -> invokePlayerMethod(call, result)
                }
            } catch (t: Throwable) {
                Log.w("MovizPlayerPlugin", "${call.a} failed", t)
                // When the throwable has no message, the class name becomes the error text.
                result.b("player_error", t.message ?: t.javaClass.simpleName, null)
            }
        }

        override fun a() = releaseAll()

        override fun c() = releaseAll()

        private fun createPlayer(result: k_2.d_2) {
            val entry = engine.t().c()
            val id = entry.id()
            val events = d_2(engine.k().j(), "org.calrofen.androidtv/player/events/$id")
            // If the VideoPlayer constructor throws, the entry is released and the throwable is
            // rethrown, so b reports it as player_error and nothing is stored.
            val player = try {
                VideoPlayer(context, entry, events)
            } catch (t: Throwable) {
                entry.release()
                throw t
            }
            players[id] = player
            result.a(mapOf("id" to id))
        }

        private fun releaseAll() {
            // The map is emptied before any release runs, and each failing release is only logged,
            // so every player gets its release attempt.
            if (players.isEmpty()) return
            val values = ArrayList(players.values)
            players.clear()
            for (player in values) {
                try {
                    player.release()
                } catch (t: Throwable) {
                    Log.w("MovizPlayerPlugin", "release failed", t)
                }
            }
        }

        private fun invokePlayerMethod(call: j_2, result: k_2.d_2) {
            // The id may arrive as any Number type and is widened to Long. A missing id gives
            // null, and null finds no player.
            val id = (call.a("id") as Number?)?.toLong()
            val player = id?.let { players[it] }
            if (player == null) {
                // Disposing an unknown id still succeeds, so a repeated dispose does not fail.
                if (call.a == "dispose") {
                    result.a(null)
                } else {
                    result.b("unknown_player", "No player with id $id", null)
                }
                return
            }

            when (call.a) {
                "open" -> {
                    val url = call.a("url") as String?
                    if (url.isNullOrEmpty()) {
                        result.b("bad_args", "url is required", null)
                    } else {
                        val startMs = (call.a("startMs") as Number?)?.toLong() ?: 0L
                        @Suppress("UNCHECKED_CAST")
                        val subtitles = (call.a("subtitles") as List<Map<String, Any>>?) ?: emptyList()
                        player.prepareSource(
                            url,
                            startMs,
                            subtitles,
                            call.a("userAgent") as String?,
                        )
                        result.a(null)
                    }
                }
                "play" -> {
                    player.startPlayback()
                    result.a(null)
                }
                "pause" -> {
                    player.pausePlayback()
                    result.a(null)
                }
                "seekTo" -> {
                    val ms = (call.a("ms") as Number?)?.toLong() ?: 0L
                    player.seekTo(ms)
                    result.a(null)
                }
                "setSpeed" -> {
                    player.setPlaybackSpeed((call.a("speed") as Number?)?.toFloat() ?: 1f)
                    result.a(null)
                }
                "setSubtitles" -> {
                    // An index that is missing becomes -1. A missing offsetMs is passed on as null
                    // rather than replaced with a default.
                    val primary = (call.a("primary") as Number?)?.toInt() ?: -1
                    val secondary = (call.a("secondary") as Number?)?.toInt() ?: -1
                    val offsetMs = (call.a("offsetMs") as Number?)?.toLong()
                    player.setTrackIndices(primary, secondary, offsetMs)
                    result.a(null)
                }
                "setSubtitle" -> {
                    player.setTrackIndex((call.a("index") as Number?)?.toInt() ?: -1)
                    result.a(null)
                }
                "addSubtitles" -> {
                    @Suppress("UNCHECKED_CAST")
                    val subtitles = (call.a("subtitles") as List<Map<String, Any>>?) ?: emptyList()
                    player.addSubtitles(subtitles)
                    result.a(null)
                }
                "relink" -> {
                    // A missing url is passed as an empty string.
                    player.setRedirectUrl(call.a("url") as String? ?: "")
                    result.a(null)
                }
                "dispose" -> {
                    players.remove(id)
                    player.release()
                    result.a(null)
                }
                else -> result.c()
            }
        }
    }
}
