/*
 * Stores download items, their byte-range segments and their subtitles in three SQLite tables.
 * MediaDownload and Subtitle objects become rows through itemValues and subValues, and rows become
 * objects through readItem and the readString/readLong helpers. Writes that touch several rows
 * (insertItem, deleteItem, replaceSegments, updateProgress, updateSegments) go through
 * runInTransaction, so they commit together or not at all. Item lists are ordered by priority,
 * then creation time, then id. Segments and subtitles point to their item only through item_id,
 * and the schema declares no foreign key, so deleteItem removes the child rows itself.
 */
package app.download

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLite store for download items, their byte segments and subtitles.
 */
class DownloadDatabase(ctx: Context) :
    SQLiteOpenHelper(ctx.applicationContext, DB_NAME, null, DB_VERSION) {

    init {
        // Write-ahead logging lets reads proceed while a write is in progress.
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * Several constant names differ from their SQL names. COL_COMPLETED is "ip_locked", COL_SIZE
     * is "total_bytes" and COL_FILE_BASE is "file_base" but holds fileName. Any SQL written here
     * must use the constants, not the Kotlin spelling. COL_ITEM names the item_id column in both
     * the segment and sub tables.
     */
    companion object {
        const val DB_NAME = "mv_downloads.db"
        // 2 adds item.adult.
        const val DB_VERSION = 2
        private const val TABLE_ITEM = "item"
        private const val COL_ID = "id"
        private const val COL_ACCOUNT = "account"
        private const val COL_VIDEOS_ID = "videos_id"
        private const val COL_TYPE = "v_type"
        private const val COL_SEASON = "season"
        private const val COL_EPISODE = "episode"
        private const val COL_LID = "lid"
        private const val COL_TITLE = "title"
        private const val COL_POSTER = "poster"
        private const val COL_BUCKET = "bucket"
        private const val COL_QUALITY = "quality"
        private const val COL_GROUP = "grp"
        private const val COL_FORMAT = "format"
        private const val COL_SAVE_NAME = "save_name"
        private const val COL_DIR_PATH = "dir_path"
        private const val COL_FOLDER = "folder_name"
        private const val COL_LAST_URL = "last_url"
        private const val COL_LAST_URL_ALT = "last_url_alt"
        private const val COL_SIZE = "total_bytes"
        private const val COL_EXTENSION = "file_ext"
        private const val COL_URL_EXPIRES = "url_expires"
        private const val COL_SIZE_HINT = "size_hint"
        private const val COL_PRIORITY = "priority"
        private const val COL_FILE_BASE = "file_base"
        private const val COL_CREATION_TIME = "created_at"
        private const val COL_UPDATED_TIME = "updated_at"
        private const val COL_FINISH_TIME = "finished_at"
        private const val COL_RETRY_TIME = "retry_at"
        private const val COL_RESTART_TIME = "last_restart_at"
        private const val COL_RESTART_COUNT = "auto_restarts"
        private const val COL_RESUMABLE = "resumable"
        private const val COL_PREALLOC = "prealloc"
        /**
         * The ip_locked column holds MediaDownload.isCompleted, both in itemValues and in
         * readItem.
         */
        private const val COL_COMPLETED = "ip_locked"
        private const val COL_ETAG = "etag"
        private const val COL_LAST_MODIFIED = "last_modified"
        private const val COL_DOWNLOADED = "bytes_done"
        private const val COL_STATE = "state"
        private const val COL_REASON = "reason"
        private const val COL_VOLUME = "volume_id"
        private const val COL_STORE_KIND = "store_kind"

        /**
         * Each segment row is a byte range of one item: first_byte to last_byte, with next_byte as
         * the offset reached so far. idx numbers the segments within an item.
         */
        private const val TABLE_SEGMENT = "segment"
        private const val COL_START = "first_byte"
        private const val COL_END = "last_byte"
        private const val COL_NEXT_BYTE = "next_byte"

        private const val TABLE_SUB = "sub"
        private const val COL_ITEM = "item_id"
        private const val COL_SUB_ID = "sub_id"
        private const val COL_SUBBED_LANG = "language"
        private const val COL_SUBBED_LANG_CODE = "lang_code"
        private const val COL_SUB_DUBBED = "dubbed"
        private const val COL_SUB_LABEL = "label"
        private const val COL_SUB_FILE_NAME = "file_name"
        private const val COL_SUB_URL = "url"
        private const val COL_SUB_DOWNLOAD_PATH = "path"
        /**
         * This is the same "state" string as COL_STATE, but it names the sub table's column.
         */
        private const val COL_SUB_DOWNLOAD_STATE = "state"

        /**
         * These three columns belong to the item table even though they are declared after the sub
         * table's constants.
         */
        private const val COL_BATCH_LABEL = "batch_label"
        private const val COL_SUBS_STATE = "subs_state"
        private const val COL_ADULT = "adult"
    }

    /**
     * Runs only when the database file is created, so it builds the current schema, adult column
     * included. onUpgrade must bring older files to the same shape. UNIQUE(account, lid) allows
     * the same lid under different accounts.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE_ITEM(\n" +
                "            $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT, $COL_ACCOUNT TEXT NOT NULL, " +
                "$COL_VIDEOS_ID TEXT, $COL_TYPE TEXT,\n            $COL_SEASON INTEGER, $COL_EPISODE INTEGER, " +
                "$COL_LID TEXT NOT NULL, $COL_TITLE TEXT, $COL_POSTER TEXT, $COL_BUCKET TEXT,\n" +
                "            $COL_QUALITY TEXT, $COL_GROUP INTEGER, $COL_FORMAT INTEGER, $COL_SAVE_NAME TEXT, $COL_FOLDER TEXT, $COL_EXTENSION TEXT,\n" +
                "            $COL_FILE_BASE TEXT, $COL_VOLUME TEXT, $COL_STORE_KIND TEXT, $COL_DIR_PATH TEXT, $COL_SIZE_HINT INTEGER,\n" +
                "            $COL_SIZE INTEGER, $COL_ETAG TEXT, $COL_LAST_MODIFIED TEXT, $COL_RESUMABLE INTEGER, $COL_PREALLOC INTEGER,\n" +
                "            $COL_COMPLETED INTEGER, $COL_STATE TEXT, $COL_REASON TEXT, $COL_RETRY_TIME INTEGER, $COL_RESTART_COUNT INTEGER,\n" +
                "            $COL_RESTART_TIME INTEGER, $COL_PRIORITY INTEGER, $COL_DOWNLOADED INTEGER, $COL_SUBS_STATE INTEGER,\n" +
                "            $COL_BATCH_LABEL TEXT, $COL_CREATION_TIME INTEGER, $COL_UPDATED_TIME INTEGER, $COL_FINISH_TIME INTEGER,\n" +
                "            $COL_LAST_URL TEXT, $COL_LAST_URL_ALT TEXT, $COL_URL_EXPIRES INTEGER, " +
                "$COL_ADULT INTEGER DEFAULT 0, UNIQUE($COL_ACCOUNT, $COL_LID))",
        )
        // Covers the item listings that filter on account and sort by priority then created_at,
        // such as getItemsByAccount.
        db.execSQL("CREATE INDEX ${TABLE_ITEM}_order ON $TABLE_ITEM($COL_ACCOUNT, $COL_PRIORITY, $COL_CREATION_TIME)")
        // UNIQUE(item_id, idx) makes insertOrThrow fail on a second segment with the same idx for
        // one item. replaceSegments deletes an item's segments before inserting, so indexes can be
        // reused there.
        db.execSQL(
            "CREATE TABLE $TABLE_SEGMENT(id INTEGER PRIMARY KEY AUTOINCREMENT, $COL_ITEM INTEGER NOT NULL,\n" +
                "            idx INTEGER, $COL_START INTEGER, $COL_END INTEGER, $COL_NEXT_BYTE INTEGER, UNIQUE($COL_ITEM, idx))",
        )
        // The sub table has no unique constraint, so inserting the same subtitle twice stores two
        // rows.
        db.execSQL(
            "CREATE TABLE $TABLE_SUB(id INTEGER PRIMARY KEY AUTOINCREMENT, $COL_ITEM INTEGER NOT NULL, $COL_SUB_ID TEXT,\n" +
                "            $COL_SUBBED_LANG TEXT, $COL_SUBBED_LANG_CODE TEXT, $COL_SUB_DUBBED INTEGER, " +
                "$COL_SUB_LABEL TEXT, $COL_SUB_FILE_NAME TEXT, $COL_SUB_URL TEXT, $COL_SUB_DOWNLOAD_PATH TEXT,\n" +
                "            $COL_SUB_DOWNLOAD_STATE INTEGER)",
        )
    }

    /**
     * Called when the stored version is below DB_VERSION. Each step is guarded by oldVersion < n,
     * so a file several versions behind runs every later step in order. For example, a version 1
     * file gets the adult column.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // DEFAULT 0 makes existing rows read back with isAdult false.
            db.execSQL("ALTER TABLE $TABLE_ITEM ADD COLUMN $COL_ADULT INTEGER DEFAULT 0")
        }
    }

    // ---------- helpers ----------

    /**
     * Runs [block] in a write transaction; it is committed only if [block]
     * returns normally.
     */
    fun <T> runInTransaction(block: () -> T): T {
        // SQLiteOpenHelper returns its cached database here. The writableDatabase calls inside
        // block therefore run on this same connection and join the transaction.
        val db = writableDatabase
        db.beginTransaction()
        return try {
            // If block throws, setTransactionSuccessful is skipped and endTransaction rolls
            // everything back. The exception then reaches the caller.
            val result = block()
            db.setTransactionSuccessful()
            result
        } finally {
            db.endTransaction()
        }
    }

    /**
     * A NULL column reads as "", so callers cannot tell NULL from an empty string.
     * getColumnIndexOrThrow needs the column to be in the cursor, so this only works with queries
     * that select it, such as SELECT *.
     */
    private fun readString(c: Cursor, col: String): String {
        val idx = c.getColumnIndexOrThrow(col)
        return if (c.isNull(idx)) "" else c.getString(idx)
    }

    /**
     * A NULL column reads as 0. For example, a missing season gives 0, and a NULL adult value
     * reads as false in readItem.
     */
    private fun readLong(c: Cursor, col: String): Long {
        val idx = c.getColumnIndexOrThrow(col)
        return if (c.isNull(idx)) 0L else c.getLong(idx)
    }

    /**
     * The id column is never written here. It comes from AUTOINCREMENT on insert and from
     * id on update. Booleans are stored as 1 or 0.
     */
    private fun itemValues(v: MediaDownload): ContentValues {
        // Every item column except id is written. updateItem therefore overwrites the whole row
        // from the object, bytes_done included. Calling it with an object older than the last
        // updateProgress writes the older bytesDone back.
        val cv = ContentValues()
        cv.put(COL_ACCOUNT, v.account)
        cv.put(COL_VIDEOS_ID, v.videosId)
        cv.put(COL_TYPE, v.type)
        cv.put(COL_SEASON, v.season)
        cv.put(COL_EPISODE, v.episode)
        cv.put(COL_LID, v.lid)
        cv.put(COL_TITLE, v.title)
        cv.put(COL_POSTER, v.poster)
        cv.put(COL_BUCKET, v.bucket)
        cv.put(COL_QUALITY, v.quality)
        cv.put(COL_GROUP, v.group)
        cv.put(COL_FORMAT, v.format)
        cv.put(COL_SAVE_NAME, v.saveName)
        cv.put(COL_FOLDER, v.folderName)
        cv.put(COL_EXTENSION, v.extension)
        cv.put(COL_FILE_BASE, v.fileName)
        cv.put(COL_VOLUME, v.volumeId)
        cv.put(COL_STORE_KIND, v.storeKind)
        cv.put(COL_DIR_PATH, v.dirPath)
        cv.put(COL_SIZE_HINT, v.sizeHint)
        cv.put(COL_SIZE, v.totalBytes)
        cv.put(COL_ETAG, v.etag)
        cv.put(COL_LAST_MODIFIED, v.lastModified)
        // readItem compares these columns with 1L, so only a stored 1 reads back as true.
        cv.put(COL_RESUMABLE, if (v.isResumable) 1 else 0)
        cv.put(COL_PREALLOC, if (v.isPrealloc) 1 else 0)
        cv.put(COL_COMPLETED, if (v.isCompleted) 1 else 0)
        cv.put(COL_STATE, v.state)
        cv.put(COL_REASON, v.reason)
        cv.put(COL_RETRY_TIME, v.retryAt)
        cv.put(COL_RESTART_COUNT, v.autoRestarts)
        cv.put(COL_RESTART_TIME, v.lastRestartAt)
        cv.put(COL_PRIORITY, v.priority)
        cv.put(COL_DOWNLOADED, v.bytesDone)
        cv.put(COL_SUBS_STATE, v.subsState)
        cv.put(COL_BATCH_LABEL, v.batchLabel)
        cv.put(COL_CREATION_TIME, v.createdAt)
        cv.put(COL_UPDATED_TIME, v.updatedAt)
        cv.put(COL_FINISH_TIME, v.finishedAt)
        cv.put(COL_LAST_URL, v.lastUrl)
        cv.put(COL_LAST_URL_ALT, v.lastUrlAlt)
        cv.put(COL_URL_EXPIRES, v.urlExpires)
        cv.put(COL_ADULT, if (v.isAdult) 1 else 0)
        return cv
    }

    /**
     * item_id is included and id is not. updateSub therefore rewrites item_id from s.itemId and
     * matches the row by s.id.
     */
    private fun subValues(s: Subtitle): ContentValues = ContentValues().apply {
        put(COL_ITEM, s.itemId)
        put(COL_SUB_ID, s.subId)
        put(COL_SUBBED_LANG, s.language)
        put(COL_SUBBED_LANG_CODE, s.langCode)
        put(COL_SUB_DUBBED, if (s.dubbed) 1 else 0)
        put(COL_SUB_LABEL, s.label)
        put(COL_SUB_FILE_NAME, s.fileName)
        put(COL_SUB_URL, s.url)
        put(COL_SUB_DOWNLOAD_PATH, s.path)
        put(COL_SUB_DOWNLOAD_STATE, s.state)
    }

    /**
     * Every column is looked up by name for each row, so the cursor must hold all item columns.
     * queryItems callers use SELECT * for this reason.
     */
    private fun readItem(c: Cursor): MediaDownload {
        return MediaDownload().apply {
            id = readLong(c, COL_ID)
            account = readString(c, COL_ACCOUNT)
            videosId = readString(c, COL_VIDEOS_ID)
            type = readString(c, COL_TYPE)
            // INTEGER columns that back Int fields are read as Long and narrowed with toInt().
            season = readLong(c, COL_SEASON).toInt()
            episode = readLong(c, COL_EPISODE).toInt()
            lid = readString(c, COL_LID)
            title = readString(c, COL_TITLE)
            poster = readString(c, COL_POSTER)
            bucket = readString(c, COL_BUCKET)
            quality = readString(c, COL_QUALITY)
            group = readLong(c, COL_GROUP).toInt()
            format = readLong(c, COL_FORMAT).toInt()
            saveName = readString(c, COL_SAVE_NAME)
            folderName = readString(c, COL_FOLDER)
            extension = readString(c, COL_EXTENSION)
            fileName = readString(c, COL_FILE_BASE)
            volumeId = readString(c, COL_VOLUME)
            storeKind = readString(c, COL_STORE_KIND)
            dirPath = readString(c, COL_DIR_PATH)
            sizeHint = readLong(c, COL_SIZE_HINT)
            totalBytes = readLong(c, COL_SIZE)
            etag = readString(c, COL_ETAG)
            lastModified = readString(c, COL_LAST_MODIFIED)
            isResumable = readLong(c, COL_RESUMABLE) == 1L
            isPrealloc = readLong(c, COL_PREALLOC) == 1L
            isCompleted = readLong(c, COL_COMPLETED) == 1L
            state = readString(c, COL_STATE)
            reason = readString(c, COL_REASON)
            retryAt = readLong(c, COL_RETRY_TIME)
            autoRestarts = readLong(c, COL_RESTART_COUNT).toInt()
            lastRestartAt = readLong(c, COL_RESTART_TIME)
            priority = readLong(c, COL_PRIORITY)
            bytesDone = readLong(c, COL_DOWNLOADED)
            subsState = readLong(c, COL_SUBS_STATE).toInt()
            batchLabel = readString(c, COL_BATCH_LABEL)
            createdAt = readLong(c, COL_CREATION_TIME)
            updatedAt = readLong(c, COL_UPDATED_TIME)
            finishedAt = readLong(c, COL_FINISH_TIME)
            lastUrl = readString(c, COL_LAST_URL)
            lastUrlAlt = readString(c, COL_LAST_URL_ALT)
            urlExpires = readLong(c, COL_URL_EXPIRES)
            isAdult = readLong(c, COL_ADULT) == 1L
        }
    }

    // ---------- Item ----------

    fun getAllItems(): List<MediaDownload> =
        queryItems("SELECT * FROM $TABLE_ITEM ORDER BY $COL_PRIORITY, $COL_CREATION_TIME, id", null)

    /**
     * Sorting by id last gives a stable order when priority and created_at tie. For example,
     * priority 1 and created 100 with id 5 lists before the same values with id 7.
     */
    fun getItemsByAccount(account: String): List<MediaDownload> =
        queryItems(
            "SELECT * FROM $TABLE_ITEM WHERE $COL_ACCOUNT = ? " +
                "ORDER BY $COL_PRIORITY, $COL_CREATION_TIME, id",
            arrayOf(account)
        )

    /**
     * state is matched as exact text against the stored string.
     */
    fun getItemsByState(account: String, state: String): List<MediaDownload> =
        queryItems(
            "SELECT * FROM $TABLE_ITEM WHERE $COL_ACCOUNT = ? AND $COL_STATE = ? " +
                "ORDER BY $COL_PRIORITY, $COL_CREATION_TIME, id",
            arrayOf(account, state)
        )

    /**
     * COUNT(*) always returns one row; queryLong would give 0 if none came back.
     */
    fun countByState(account: String, state: String): Long =
        queryLong(
            "SELECT COUNT(*) FROM $TABLE_ITEM WHERE $COL_ACCOUNT = ? AND $COL_STATE = ?",
            account, state
        )

    /**
     * COALESCE returns 0 for an account with no items. Listings sort by ascending priority, so a
     * value above this maximum places an item after all of that account's items.
     */
    fun maxPriority(account: String): Long =
        queryLong(
            "SELECT COALESCE(MAX($COL_PRIORITY), 0) FROM $TABLE_ITEM WHERE $COL_ACCOUNT = ?",
            account
        )

    /**
     * A value below this minimum sorts an item before all of that account's items. The value is 0
     * when the account has none.
     */
    fun minPriority(account: String): Long =
        queryLong(
            "SELECT COALESCE(MIN($COL_PRIORITY), 0) FROM $TABLE_ITEM WHERE $COL_ACCOUNT = ?",
            account
        )

    /**
     * id is the primary key, so at most one row matches. firstOrNull gives null for an unknown id.
     */
    fun getItem(id: Long): MediaDownload? =
        queryItems("SELECT * FROM $TABLE_ITEM WHERE $COL_ID = ?", arrayOf(id.toString()))
            .firstOrNull()

    /**
     * Changes only priority and leaves updated_at untouched. An unknown id updates no row and
     * raises no error.
     */
    fun setPriority(itemId: Long, priority: Long) {
        val values = ContentValues().apply { put(COL_PRIORITY, priority) }
        writableDatabase.update(
            TABLE_ITEM,
            values,
            "$COL_ID = ?",
            arrayOf(itemId.toString())
        )
    }

    fun insertItem(item: MediaDownload, subs: List<Subtitle>): Long =
        runInTransaction {
            // The item's account and lid go to the account and lid columns, which are UNIQUE
            // together. A second insert with the same pair makes insertOrThrow throw, and nothing
            // is committed, subtitles included.
            val id = writableDatabase.insertOrThrow(TABLE_ITEM, null, itemValues(item))
            // The item takes the row id. readItem fills it from id, and updateItem and
            // updateProgress use it as the key.
            item.id = id
            // Each subtitle is stored as a copy with the new item id, an empty path and state 0,
            // whatever path and state the input had. The input objects are not changed. The copies
            // receive the new row ids but are not returned, so callers read them back with
            // getSubs.
            subs.forEach { s ->
                val copy = Subtitle(
                    id = 0L,
                    itemId = id,
                    subId = s.subId,
                    language = s.language,
                    langCode = s.langCode,
                    dubbed = s.dubbed,
                    label = s.label,
                    fileName = s.fileName,
                    url = s.url,
                    path = "",
                    state = 0,
                )
                copy.id = writableDatabase.insertOrThrow(TABLE_SUB, null, subValues(copy))
            }
            // The new item row id is returned as the transaction's result.
            id
        }

    fun updateItem(item: MediaDownload) {
        // updatedAt is stored in updated_at, so this stamps the write time. The caller's item also
        // sees the new value.
        item.updatedAt = System.currentTimeMillis()
        // An id with no row updates nothing and raises no error.
        writableDatabase.update(TABLE_ITEM, itemValues(item), "$COL_ID = ?", arrayOf(item.id.toString()))
    }

    fun deleteItem(itemId: Long) {
        // Segments and subtitles are deleted before the item row in one transaction, so no child
        // rows outlive their item. An unknown id deletes nothing.
        runInTransaction {
            writableDatabase.delete(TABLE_SEGMENT, "$COL_ITEM = ?", arrayOf(itemId.toString()))
            writableDatabase.delete(TABLE_SUB, "$COL_ITEM = ?", arrayOf(itemId.toString()))
            writableDatabase.delete(TABLE_ITEM, "$COL_ID = ?", arrayOf(itemId.toString()))
        }
    }

    // ---------- Segment ----------

    fun getSegments(itemId: Long): List<Segment> {
        val out = mutableListOf<Segment>()
        // Columns are read by position, so the SELECT list order must match the getLong/getInt
        // indexes below. Rows come sorted by first_byte, the order SegmentMath.contiguousBytes
        // expects.
        readableDatabase.rawQuery(
            "SELECT id, $COL_ITEM, idx, $COL_START, $COL_END, $COL_NEXT_BYTE " +
                "FROM $TABLE_SEGMENT WHERE $COL_ITEM = ? ORDER BY $COL_START, idx",
            arrayOf(itemId.toString())
        ).use { c ->
            while (c.moveToNext()) {
                out += Segment(
                    id = c.getLong(0),
                    itemId = c.getLong(1),
                    index = c.getInt(2),
                    firstByte = c.getLong(3),
                    lastByte = c.getLong(4),
                    currentByte = c.getLong(5),
                )
            }
        }
        return out
    }

    /**
     * Deleting and reinserting inside one transaction means other readers see either the old set
     * or the new set, never an empty one. An empty segs leaves the item with no segments.
     */
    fun replaceSegments(itemId: Long, segs: List<Segment>) = runInTransaction {
        writableDatabase.delete(TABLE_SEGMENT, "$COL_ITEM = ?", arrayOf(itemId.toString()))
        segs.forEach { s ->
            val cv = ContentValues().apply {
                put(COL_ITEM, itemId)
                put("idx", s.index)
                put(COL_START, s.firstByte)
                put(COL_END, s.lastByte)
                put(COL_NEXT_BYTE, s.currentByte)
            }
            // The new row id is written back onto the caller's Segment, so later updateProgress
            // and updateSegments calls can key on it.
            s.id = writableDatabase.insertOrThrow(TABLE_SEGMENT, null, cv)
            // This makes the in-memory downloadedEnd equal the stored next_byte. contiguousBytes
            // reads downloadedEnd when it chains segments.
            s.downloadedEnd = s.currentByte
        }
    }

    /**
     * Stores the segments' `next_byte` offsets and the item's `bytes_done`
     * in one transaction.
     */
    fun updateProgress(item: MediaDownload, offsets: Map<Long, Long>) {
        // offsets maps segment row id to next_byte, for example {12 to 5000, 13 to 9000}. An id
        // with no row updates nothing. For the item, only bytes_done and updated_at change.
        runInTransaction {
            offsets.forEach { (id, pos) ->
                writableDatabase.update(
                    TABLE_SEGMENT,
                    ContentValues().apply { put(COL_NEXT_BYTE, pos) },
                    "id = ?",
                    arrayOf(id.toString())
                )
            }
            val values = ContentValues().apply {
                // bytes_done is filled from item.bytesDone, the same property itemValues stores
                // there.
                put(COL_DOWNLOADED, item.bytesDone)
                // updated_at is stamped in the row only. Unlike updateItem, the item object's
                // updatedAt keeps its old value.
                put(COL_UPDATED_TIME, System.currentTimeMillis())
            }
            writableDatabase.update(TABLE_ITEM, values, "$COL_ID = ?", arrayOf(item.id.toString()))
        }
    }

    /**
     * Applies segment changes in one transaction: deletes the given IDs, sets
     * `last_byte` (and `next_byte` when also given) and `next_byte` alone, then
     * inserts new segments. Does nothing when all inputs are empty.
     */
    fun updateSegments(
        itemId: Long,
        lasts: Map<Long, Long>,
        nexts: Map<Long, Long>,
        inserts: List<Segment>,
        deletes: Collection<Long>
    ) {
        // Returns without opening a write transaction when there is nothing to apply.
        if (lasts.isEmpty() && nexts.isEmpty() && inserts.isEmpty() &&
            deletes.isEmpty()
        ) return
        runInTransaction {
            // Deletes run first. An id that is both deleted and listed in lasts or nexts therefore
            // updates nothing. Because inserts come last, they can reuse an idx freed here without
            // breaking UNIQUE(item_id, idx).
            deletes.forEach { id ->
                writableDatabase.delete(
                    TABLE_SEGMENT,
                    "id = ?",
                    arrayOf(id.toString())
                )
            }
            // An id present in both lasts and nexts gets last_byte and next_byte in a single
            // update, and the nexts loop skips it. For example, lasts {5 to 999} with nexts {5 to
            // 400, 6 to 1200} sets row 5 to 999/400 and row 6's next_byte to 1200.
            lasts.forEach { (id, end) ->
                val values = ContentValues().apply {
                    put(COL_END, end)
                    nexts[id]?.let { put(COL_NEXT_BYTE, it) }
                }
                writableDatabase.update(TABLE_SEGMENT, values, "id = ?", arrayOf(id.toString()))
            }
            nexts.forEach { (id, pos) ->
                if (!lasts.containsKey(id)) {
                    writableDatabase.update(
                        TABLE_SEGMENT,
                        ContentValues().apply { put(COL_NEXT_BYTE, pos) },
                        "id = ?",
                        arrayOf(id.toString())
                    )
                }
            }
            // New segments store currentByte as next_byte. itemId is used only here; deletes
            // and updates match on segment ID alone.
            inserts.forEach { s ->
                val cv = ContentValues().apply {
                    put(COL_ITEM, itemId)
                    put("idx", s.index)
                    put(COL_START, s.firstByte)
                    put(COL_END, s.lastByte)
                    put(COL_NEXT_BYTE, s.currentByte)
                }
                // New row ids are written back onto the inserted Segment objects. downloadedEnd is
                // not set here, unlike in replaceSegments.
                s.id = writableDatabase.insertOrThrow(TABLE_SEGMENT, null, cv)
            }
        }
    }

    // ---------- Sub ----------

    fun getSubs(itemId: Long): List<Subtitle> {
        val out = mutableListOf<Subtitle>()
        // SELECT * provides the named columns that readString needs. itemId is taken from the
        // argument rather than the row.
        readableDatabase.rawQuery(
            "SELECT * FROM $TABLE_SUB WHERE $COL_ITEM = ? ORDER BY id",
            arrayOf(itemId.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(c.getColumnIndexOrThrow("id"))
                out += Subtitle(
                    id = id,
                    itemId = itemId,
                    subId = readString(c, COL_SUB_ID),
                    language = readString(c, COL_SUBBED_LANG),
                    langCode = readString(c, COL_SUBBED_LANG_CODE),
                    dubbed = c.getInt(c.getColumnIndexOrThrow(COL_SUB_DUBBED)) == 1,
                    label = readString(c, COL_SUB_LABEL),
                    fileName = readString(c, COL_SUB_FILE_NAME),
                    url = readString(c, COL_SUB_URL),
                    path = readString(c, COL_SUB_DOWNLOAD_PATH),
                    state = c.getInt(c.getColumnIndexOrThrow(COL_SUB_DOWNLOAD_STATE)),
                )
            }
        }
        return out
    }

    /**
     * Rewrites every subtitle column, including item_id, for the row with sub.id. The item's
     * updated_at is not touched.
     */
    fun updateSub(sub: Subtitle) {
        writableDatabase.update(
            TABLE_SUB,
            subValues(sub),
            "id = ?",
            arrayOf(sub.id.toString())
        )
    }

    /**
     * Changes only the item's subs_state and stamps updated_at. An unknown id updates no row.
     */
    fun setSubsState(itemId: Long, state: Int) {
        val values = ContentValues().apply {
            put(COL_SUBS_STATE, state)
            put(COL_UPDATED_TIME, System.currentTimeMillis())
        }
        writableDatabase.update(TABLE_ITEM, values, "$COL_ID = ?", arrayOf(itemId.toString()))
    }

    // ---------- query helpers ----------

    private fun queryLong(sql: String, vararg args: String): Long =
        readableDatabase.rawQuery(sql, args).use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        }

    /**
     * A null args, as in getAllItems, means the SQL has no bind parameters. use closes the cursor
     * even when readItem throws.
     */
    private fun queryItems(sql: String, args: Array<String>?): List<MediaDownload> {
        val out = mutableListOf<MediaDownload>()
        readableDatabase.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) out += readItem(c)
        }
        return out
    }
}
