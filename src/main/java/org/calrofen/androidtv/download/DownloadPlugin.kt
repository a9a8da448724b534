/*
 * Connects the Flutter downloads channel to the engine. register binds the channel to answer,
 * which routes each method name through handle and turns its return value or any throw into a
 * reply. Handlers read and write rows through the engine's store. They stop a running task before
 * changing its item, and most end with startQueue. startQueue either asks once for storage
 * permission, whose result comes back through onPermissionsResult and pumps, or pumps at once.
 * Items move among queued, downloading, paused, failed, waiting states and done.
 */
package org.calrofen.androidtv.download

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log
import app.download.MediaDownload
import app.download.Subtitle
import c3.j_2
import c3.k_2
import io.flutter.embedding.engine.FlutterEngine
import permissions.PermissionHelper
import java.io.File

/**
 * Registers the downloads method channel `org.calrofen.androidtv/downloads`:
 *   configure / getOptions / setOptions / enqueue -> id / list / pause / resume / resumeAll / delete / move
 * Item ids are the database row ids (MediaDownload.id).
 */
object DownloadPlugin {
    /**
     * Ties the storage request made in startQueue to the pump in onPermissionsResult.
     */
    private const val STORAGE_REQUEST = 4100
    /**
     * The values for these keys go to updateSettings as one map, keyed by these names.
     */
    private val CONFIG_KEYS = listOf(
        "aapiBase", "apiKey", "userId", "userKey", "account", "devOrigin", "userAgent",
        "forceStore", "serverMaxFiles", "serverMaxConn",
    )
    /**
     * These keys build the map given to applyOverrides.
     */
    private val OPTION_KEYS = listOf("autoStart", "maxFiles", "connections", "doneAlert", "volumeId")

    /** Item column (as enqueue receives it) -> the MediaDownload property that itemValues stores there. */
    private val COLUMNS: Map<String, (MediaDownload, Any) -> Unit> = mapOf(
        "lid" to { d, v -> d.lid = v.toString() },
        "title" to { d, v -> d.title = v.toString() },
        "videos_id" to { d, v -> d.videosId = v.toString() },
        "v_type" to { d, v -> d.type = v.toString() },
        "season" to { d, v -> d.season = (v as Number).toInt() },
        "episode" to { d, v -> d.episode = (v as Number).toInt() },
        "poster" to { d, v -> d.poster = v.toString() },
        "bucket" to { d, v -> d.bucket = v.toString() },
        "quality" to { d, v -> d.quality = v.toString() },
        "grp" to { d, v -> d.group = (v as Number).toInt() },
        "format" to { d, v -> d.format = (v as Number).toInt() },
        "dir_path" to { d, v -> d.dirPath = v.toString() },
        "save_name" to { d, v -> d.saveName = v.toString() },
        "folder_name" to { d, v -> d.folderName = v.toString() },
        "file_ext" to { d, v -> d.extension = v.toString() },
        "file_base" to { d, v -> d.fileName = v.toString() },
        "volume_id" to { d, v -> d.volumeId = v.toString() },
        "size_hint" to { d, v -> d.sizeHint = (v as Number).toLong() },
        "last_url" to { d, v -> d.lastUrl = v.toString() },
        "last_url_alt" to { d, v -> d.lastUrlAlt = v.toString() },
        "url_expires" to { d, v -> d.urlExpires = (v as Number).toLong() },
        "adult" to { d, v -> d.isAdult = v == true || v == 1 },
    )

    /** An error reply with its own code. */
    private class Fail(val code: String, message: String) : Exception(message)

    /**
     * Set by register; handle requires it, so a call before register becomes an error reply.
     */
    private var engine: DownloadEngine? = null

    fun register(flutterEngine: FlutterEngine, activity: Activity) {
        // The engine keeps the application context, not this activity.
        engine = DownloadEngine.get(activity)
        k_2(flutterEngine.k().j(), "org.calrofen.androidtv/downloads").e(object : k_2.c_2 {
            override fun b(call: j_2, result: k_2.d_2) = answer(call, result, activity)
        })
    }

    /** Gets every permission result of the activity: the storage request pumps, the rest go to PermissionHelper. */
    fun onPermissionsResult(requestCode: Int, grantResults: IntArray) {
        // The storage result pumps whether or not the permission was granted.
        if (requestCode == STORAGE_REQUEST) engine?.pump() else PermissionHelper.onResult(requestCode, grantResults)
    }

    /** Any throw becomes an error reply, so each call still gets an answer. */
    private fun answer(call: j_2, result: k_2.d_2, act: Activity) {
        try {
            val reply = handle(call, act)
            // Unit marks an unknown method and takes its own reply path, apart from every real
            // result, null included.
            if (reply === Unit) result.c() else result.a(reply)
        } catch (f: Fail) {
            // A Fail keeps its own code. Anything else is logged and sent as download_error, using
            // the message or the class name.
            result.b(f.code, f.message, null)
        } catch (t: Throwable) {
            Log.w("DownloadPlugin", "${call.a} failed", t)
            result.b("download_error", t.message ?: t.javaClass.simpleName, null)
        }
    }

    /** The reply of [call]; Unit for an unknown method. */
    private fun handle(call: j_2, act: Activity): Any? {
        val engine = engine!!
        val settings = engine.settings
        val store = engine.getStore()
        return when (call.a) {
            "configure" -> {
                // Read before the update, so the old account's tasks can still be found after the
                // switch.
                val old = settings.account
                // When updateSettings returns true, the old account's running tasks stop and its
                // "downloading" rows go back to queued.
                if (settings.updateSettings(CONFIG_KEYS.associateWith { call.a(it) })) {
                    // Stopped tasks leave their items "downloading"; they go back to the queue for later.
                    engine.stopAccount(old)
                    MarkQueuedAction(store.getItemsByState(old, "downloading"), engine)()
                }
                startQueue(act, engine)
                null
            }
            "getOptions" -> settings.toMap() + ("volumes" to VolumeManager.listVolumes(act).map {
                mapOf(
                    "id" to it.id, "path" to it.root.absolutePath, "removable" to it.removable,
                    "label" to it.label, "free" to it.free, "total" to it.total,
                )
            })
            "setOptions" -> {
                // Replies with the settings as they stand after the overrides.
                settings.applyOverrides(OPTION_KEYS.associateWith { call.a(it) })
                startQueue(act, engine)
                settings.toMap()
            }
            "enqueue" -> {
                // A missing or empty last_url is rejected before anything is stored.
                if ((call.a("last_url") as String?).isNullOrEmpty()) throw Fail("bad_args", "last_url is required")
                val item = MediaDownload().apply {
                    // Account and volume come from settings; a volume_id sent by the caller
                    // replaces the volume, because the columns are applied afterwards.
                    account = settings.account
                    volumeId = settings.volumeId
                    state = "queued"
                    // One past the account's current maximum, the same value "move" to bottom
                    // uses, so a new item joins the end.
                    priority = store.maxPriority(settings.account) + 1
                    createdAt = System.currentTimeMillis()
                }
                // Columns absent from the call keep the defaults set above.
                for ((column, set) in COLUMNS) call.a(column)?.let { set(item, it) }
                @Suppress("UNCHECKED_CAST")
                val subs = (call.a("subs") as List<Map<String, Any?>>?).orEmpty().map {
                    Subtitle(
                        0L, 0L, text(it["sub_id"]), text(it["language"]), text(it["lang_code"]),
                        it["dubbed"] == true || it["dubbed"] == 1, text(it["label"]), text(it["file_name"]),
                        text(it["url"]), "", 0,
                    )
                }
                // The new row id is the reply, and the id every later call uses.
                val id = store.insertItem(item, subs)
                // Without autoStart, an enqueued item waits for a later resume or pump.
                if (settings.autoStart) startQueue(act, engine)
                id
            }
            "list" -> store.getItemsByAccount(settings.account).map {
                mapOf(
                    "id" to it.id, "lid" to it.lid, "title" to it.title, "state" to it.state,
                    "reason" to it.reason, "bytesDone" to it.bytesDone, "size" to it.totalBytes,
                    "priority" to it.priority,
                    "path" to if (it.state == "done") engine.folderOf(it)?.let { dir -> File(dir, it.fullFileName).path } else null,
                )
            }
            "pause" -> {
                val id = item(call, engine).id
                engine.stop(id)
                // Read again after the stop, so the task's last progress is kept; a done item stays done.
                store.getItem(id)?.takeIf { it.state != "done" }?.let { engine.updateState(it, "paused", "") }
                null
            }
            "resume" -> {
                // A running or done item stays as it is, so the queue never starts it twice.
                val item = item(call, engine)
                // Only paused, failed or waiting items change; others keep their state and the
                // queue is still pumped.
                if (stopped(item)) engine.updateState(item, "queued", "")
                startQueue(act, engine)
                null
            }
            "resumeAll" -> {
                // Every stopped item of the account goes back to queued in one step.
                MarkQueuedAction(store.getItemsByAccount(settings.account).filter(::stopped), engine)()
                startQueue(act, engine)
                null
            }
            "delete" -> {
                val item = item(call, engine)
                // Stopped first, so no worker still writes the files removed next.
                engine.stop(item.id)
                engine.folderOf(item)?.let { dir ->
                    for (name in listOf(item.partFileName, "${item.partFileName}.tail", item.fullFileName)) File(dir, name).delete()
                }
                // Subtitles with an empty path were never fetched, so there is nothing on disk to
                // remove.
                store.getSubs(item.id).forEach { if (it.path.isNotEmpty()) File(it.path).delete() }
                store.deleteItem(item.id)
                null
            }
            "move" -> {
                val item = item(call, engine)
                // With priorities 3..9 in the account, top gives 2 and bottom gives 10.
                val priority = when (call.a("to")) {
                    "top" -> store.minPriority(item.account) - 1
                    "bottom" -> store.maxPriority(item.account) + 1
                    else -> throw Fail("bad_args", "to must be top or bottom")
                }
                store.setPriority(item.id, priority)
                startQueue(act, engine)
                null
            }
            else -> Unit
        }
    }

    /**
     * null becomes "", so subtitle fields are never null.
     */
    private fun text(v: Any?) = v?.toString() ?: ""

    /** Paused, failed or waiting: the items a resume puts back in the queue. */
    private fun stopped(item: MediaDownload) =
        item.state == "paused" || item.state == "failed" || item.state.startsWith("waiting")

    private fun item(call: j_2, engine: DownloadEngine): MediaDownload {
        val id = (call.a("id") as Number?)?.toLong()
        // A missing id or a missing row both give unknown_item; a missing id shows as null in the
        // message.
        return id?.let { engine.getStore().getItem(it) } ?: throw Fail("unknown_item", "No download with id $id")
    }

    /** Asks once for storage first (the result pumps); otherwise pumps at once. */
    private fun startQueue(act: Activity, engine: DownloadEngine) {
        val perm = Manifest.permission.WRITE_EXTERNAL_STORAGE
        // The flag is set before asking, so a denial is never asked again; later calls just pump.
        if (act.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED && !engine.settings.storageAsked) {
            engine.settings.setStorageAsked()
            act.requestPermissions(arrayOf(perm), STORAGE_REQUEST)
        } else {
            engine.pump()
        }
    }
}
