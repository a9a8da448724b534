/*
 * Finds storage volumes where the app can keep its CalroFen download folder, and answers questions
 * about space, naming and sparse files. listVolumes scans the app's external files directories and
 * keeps the mounted ones whose folder can be made and written. It tags each kept volume with an
 * id, a label and free/total space, and adds a primary entry from internal app storage when none
 * was found. findVolumeById reruns that full scan on every call, while supportsSparseFiles probes
 * once per key and caches the answer in sparseSupportCache for the life of the process.
 */
package org.calrofen.androidtv.download

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.system.Os
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap

object VolumeManager {
    /**
     * Holds false as well as true, so a probe that failed once is not retried.
     */
    private val sparseSupportCache = ConcurrentHashMap<String, Boolean>()

    data class Volume(
        val id: String,
        val root: File,
        val removable: Boolean,
        val label: String,
        val free: Long,
        val total: Long,
    )

    fun listVolumes(context: Context): List<Volume> {
        val volumes = mutableListOf<Volume>()

        val externalDirs = try {
            context.getExternalFilesDirs(null)
        } catch (_: Exception) {
            arrayOf(context.getExternalFilesDir(null))
        }

        externalDirs.forEachIndexed { index, candidate ->
            if (candidate == null) return@forEachIndexed
            val mounted = try {
                Environment.getExternalStorageState(candidate) == Environment.MEDIA_MOUNTED
            } catch (_: Exception) {
                false
            }
            if (!mounted) return@forEachIndexed
            val removable = try {
                Environment.isExternalStorageRemovable(candidate)
            } catch (_: Exception) {
                // When the check throws, every entry after the first is assumed removable.
                index > 0
            }
            // Only the first, non-removable entry is named primary; the rest take their id from
            // the path.
            val volumeId = if (index == 0 && !removable) "primary" else resolveVolumeName(candidate)
            val root = File(candidate, "CalroFen")
            if (!root.exists() && !root.mkdirs()) return@forEachIndexed
            if (!root.canWrite()) return@forEachIndexed
            val nomedia = File(root, ".nomedia")
            if (!nomedia.exists()) {
                try { nomedia.createNewFile() } catch (_: Exception) {}
            }
            val (free, total) = getStorageSpace(root)
            volumes += Volume(
                id = volumeId,
                root = root,
                removable = removable,
                label = describeVolume(context, candidate, removable),
                free = free,
                total = total,
            )
        }

        // Fall back to app-private internal storage when no primary external volume is usable.
        if (volumes.none { it.id == "primary" }) {
            // Inserted first so primary leads the list; unlike the external roots, its writability
            // is not checked.
            val internal = File(context.filesDir, "CalroFen")
            if (internal.exists() || internal.mkdirs()) {
                val (free, total) = getStorageSpace(internal)
                volumes.add(0, Volume("primary", internal, false, "حافظه داخلی", free, total))
            }
        }

        return volumes
    }

    fun findVolumeById(context: Context, volumeId: String): Volume? =
        listVolumes(context).firstOrNull { it.id == volumeId }

    fun findMountPathForVolume(volumeId: String): String {
        // Primary ids return without reading the mounts table; no match or any read error returns
        // the same value.
        if (volumeId.isEmpty() || volumeId == "primary") return ""
        var result = ""
        try {
            // found keeps the first match; forEachLine cannot stop early, so later lines return at
            // once.
            var found = ""
            // Each mounts line holds device, mount point and filesystem type; emulated layers are skipped.
            File("/proc/self/mounts").forEachLine { line ->
                if (found.isNotEmpty()) return@forEachLine
                val parts = line.split(' ')
                if (parts.size >= 3 &&
                    parts[1].endsWith("/$volumeId") &&
                    parts[2] !in setOf("fuse", "sdcardfs", "esdfs")
                ) {
                    found = parts[1]
                }
            }
            result = found
        } catch (_: Exception) {
        }
        return result
    }

    fun sanitizeFileName(name: String): String {
        // Example: "  ..a:b?.  " becomes "a_b_" after replacing characters, trimming spaces and
        // then dots; a name with nothing left becomes "file", and the result is cut to 120
        // characters.
        val cleaned = name
            .replace(Regex("[<>:\"/\\\\|?*]"), "_")
            .trim()
            .trim('.')
            .ifEmpty { "file" }
        return cleaned.take(120)
    }

    fun getStorageSpace(file: File): Pair<Long, Long> =
        try {
            val stats = StatFs(file.absolutePath)
            // Example: 1,000 available blocks of 4,096 bytes give 4,096,000 free; any failure
            // gives zeros for both values.
            val free = stats.availableBlocksLong * stats.blockSizeLong
            val total = stats.blockCountLong * stats.blockSizeLong
            free to total
        } catch (_: Exception) {
            0L to 0L
        }

    fun supportsSparseFiles(dir: File, volumeId: String): Boolean {
        val key = volumeId.ifEmpty { dir.absolutePath }
        sparseSupportCache[key]?.let { return it }

        // Writes 4 KiB past a 4 MiB hole; a sparse filesystem allocates far less than the offset.
        val probe = File(dir, "mv_sparse_${System.nanoTime()}.tmp")
        val sparse = try {
            RandomAccessFile(probe, "rw").use { raf ->
                raf.seek(4L * 1024 * 1024)
                raf.write(ByteArray(4096) { 7 })
                raf.fd.sync()
                // st_blocks counts 512-byte units, so a filesystem that fills the 4 MiB hole
                // reports over 4 MiB and fails the 1 MiB test.
                val allocated = Os.fstat(raf.fd).st_blocks * 512L
                allocated < 1024 * 1024L
            }
        } catch (_: Exception) {
            // Any error, such as a directory that does not exist, counts as no sparse support and
            // is cached.
            false
        } finally {
            probe.delete()
        }

        sparseSupportCache[key] = sparse
        return sparse
    }

    // The path segment just before "Android" identifies the volume.
    private fun resolveVolumeName(dir: File): String {
        val path = dir.absolutePath
        val parts = path.split(File.separatorChar).filter { it.isNotEmpty() }
        val androidIndex = parts.indexOf("Android")
        // Example: /storage/1234-ABCD/Android/data gives 1234-ABCD; with no Android segment, or
        // one at the start, the hash of the path is used.
        if (androidIndex > 0) return parts[androidIndex - 1]
        return dir.absolutePath.hashCode().toString()
    }

    private fun describeVolume(context: Context, root: File, removable: Boolean): String {
        if (!removable) return "حافظه داخلی"
        // StorageManager.getStorageVolume(File) needs API 24; older devices and volumes without a
        // description fall through to the final return.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                val volume = storageManager.getStorageVolume(root)
                val desc = volume?.getDescription(context)
                if (!desc.isNullOrBlank()) return "حافظه USB، ${desc.trim()}"
            } catch (_: Exception) {
            }
        }
        return ""
    }
}
