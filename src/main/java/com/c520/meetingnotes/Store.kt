/*
 * Keeps every meeting in memory as a map keyed by id, loaded once from per-meeting folders under
 * the app's files directory and written back as one `meeting.json` per folder. Writers take one
 * shared lock, build a new Meeting, persist it with AtomicFile, then replace the whole map and
 * call Events.changed. `all` and `get` read the volatile map without locking. `init` must run
 * first, because `dir` needs `root`, and on start `recover` tidies chunk files and closes meetings
 * left recording. A chunk's index is parsed from its file name, and the chunk can be a wav or m4a
 * file.
 */
package com.c520.meetingnotes

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 會議檔案的存放處：每場會議一個資料夾，
 * `meeting.json` 就是 Meeting 物件的整串 JSON。所有會議放在記憶體 map，
 * 有變動時以 AtomicFile 寫檔。
 */
object Store {

    /**
     * Guards `root` and every replacement of `meetings`. The map is never mutated in place, only
     * swapped for a new one, so an unlocked reader sees one whole snapshot.
     */
    private val lock = Any()

    @Volatile private var root: File? = null
    @Volatile private var meetings: Map<String, Meeting> = emptyMap()

    fun init(context: Context) {
        synchronized(lock) {
            // A second call to `init` returns without reloading or recovering again.
            if (root != null) return
            val dir = File(context.filesDir, "meetings").apply { mkdirs() }
            root = dir
            // Folders whose JSON is missing or fails to parse give null from `load` and are
            // skipped. If two folders hold the same id, `associateBy` keeps the last one.
            meetings = dir.listFiles().orEmpty()
                .mapNotNull { load(it) }
                .associateBy { it.id }
            recover()
        }
    }

    fun all(): List<Meeting> = meetings.values.sortedByDescending { it.startedAt }

    fun get(id: String): Meeting? = meetings[id]

    fun dir(id: String): File {
        // Throws IllegalArgumentException if `init` has not run.
        val r = requireNotNull(root) { "Store 尚未初始化" }
        return File(r, id)
    }

    /** 建檔：id 用 `yyyyMMdd-HHmmss`（同一秒加 -2、-3… 後綴防碰撞）。 */
    fun createMeeting(startedAt: Long = System.currentTimeMillis(), importedFrom: String = ""): Meeting =
        synchronized(lock) {
            // Locale.US keeps the digits ASCII. The time zone is the device default.
            val base = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                .format(Date(startedAt))
            var id = base
            var n = 2
            // Checks both the map and the disk, so a folder with no readable JSON still blocks its
            // id. Example: base taken gives base-2, and if that is taken too, base-3.
            while (id in meetings || dir(id).exists()) id = "$base-${n++}"
            val m = Meeting(id, startedAt, importedFrom = importedFrom)
            dir(id).mkdirs()
            // The JSON is saved before the map changes. If saving throws, the map and listeners
            // are untouched and the exception propagates.
            save(m)
            meetings = meetings + (id to m)
            Events.changed()
            m
        }

    /**
     * 下一個 wav 的檔名（000 起算）。以「目錄內最大號」而非 chunks 長度為準。
     */
    fun newChunkFile(id: String): File {
        // Counts files on disk, including unregistered ones and m4a files, so a new name never
        // reuses one. Example: chunk_002.wav and chunk_004.m4a give chunk_005.wav, and an empty or
        // missing folder gives chunk_000.wav.
        val maxIdx = dir(id).listFiles().orEmpty()
            .mapNotNull { chunkIndex(it.name) }
            .maxOrNull() ?: -1
        return File(dir(id), "chunk_%03d.wav".format(Locale.US, maxIdx + 1))
    }

    fun addChunk(id: String, file: File, startMs: Long, durationMs: Long) {
        // A name that doesn't match the chunk pattern is ignored silently.
        val idx = chunkIndex(file.name) ?: return
        update(id) { it.copy(chunks = it.chunks + Chunk(idx, file.name, startMs, durationMs)) }
    }

    /** 錄音結束：封口 endedAt 並把會議記錄狀態設為 pending。幂等。 */
    fun endMeeting(id: String): Meeting? = update(id) { m ->
        if (!m.isRecording) m
        else m.copy(endedAt = System.currentTimeMillis(), minutesStatus = "pending")
    }

    /**
     * If no chunk has this index, `f` is never called, the result equals the old meeting, and
     * nothing is written.
     */
    fun updateChunk(id: String, index: Int, f: (Chunk) -> Chunk): Meeting? =
        update(id) { m -> m.copy(chunks = m.chunks.map { if (it.index == index) f(it) else it }) }

    /**
     * 套用變換：有變才寫，並在鎖內一次寫完。
     */
    fun update(id: String, f: (Meeting) -> Meeting): Meeting? = synchronized(lock) {
        // An unknown id returns null without calling `f`.
        val m = meetings[id] ?: return null
        // `f` runs while the lock is held, so slow work inside it stalls every other writer.
        val m2 = f(m)
        // An equal result skips the save and the change event.
        if (m2 == m) return m2
        save(m2)
        meetings = meetings + (id to m2)
        Events.changed()
        m2
    }

    fun delete(id: String) {
        synchronized(lock) {
            // The folder is removed even when the id isn't in the map.
            dir(id).deleteRecursively()
            meetings = meetings - id
        }
        Events.changed()
    }

    /** 只刪音檔 chunk（文字留著）。 */
    fun deleteAudio(id: String) {
        val m = get(id) ?: return
        // 錄音中或還有 chunk 沒轉完時不刪。
        if (m.pendingChunks > 0 || m.isRecording) return
        // Removes chunk files only. `meeting.json` stays, and its chunk entries and texts are
        // kept.
        dir(id).listFiles().orEmpty()
            .filter { chunkIndex(it.name) != null }
            .forEach { it.delete() }
        update(id) { it.copy(audioDeleted = true) }
    }

    /**
     * Total size of the wav and m4a chunk files. It is 0 for an empty or missing folder.
     */
    fun audioBytes(id: String): Long =
        dir(id).listFiles().orEmpty()
            .filter { chunkIndex(it.name) != null }
            .sumOf { it.length() }

    /**
     * Example: chunk_007.wav gives 7, chunk_1000.m4a gives 1000, and chunk_07.wav gives null
     * because it has fewer than three digits.
     */
    private fun chunkIndex(name: String): Int? =
        Regex("""chunk_(\d{3,})\.(wav|m4a)""").matchEntire(name)?.groupValues?.get(1)?.toIntOrNull()

    /**
     * 啟動修復（全同步）：
     *
     * - index 已登記、但沒有 chunk 收錄該檔名的 wav → 刪除。
     * - 還在錄音狀態的會議 → 補入未登記的 wav（修正 header；過短丟棄），
     *   endedAt 取資料夾修改時間，會議記錄狀態設為 pending。
     */
    private fun recover() {
        // Iterates a copy, because the loop body replaces `meetings`.
        for (m in meetings.values.toList()) {
            val d = dir(m.id)
            val files = d.listFiles().orEmpty()
            val indices = m.chunks.map { it.index }.toSet()
            // 已登記 index 但檔名對不上的 wav 先清
            files.filter { it.name.endsWith(".wav") && chunkIndex(it.name) in indices }
                .filter { m.chunks.none { c -> c.file == it.name } }
                .forEach { it.delete() }
            // Meetings no longer recording stop after the cleanup above.
            if (!m.isRecording) continue
            // 還在錄音：從資料夾補 chunks（用累積 startMs 估）
            var cursor = m.durationMs
            val missing = files.filter {
                it.name.endsWith(".wav") && it.exists() &&
                        chunkIndex(it.name)?.let { idx -> idx !in indices } == true
            }
            // Name order matches index order while indices stay three digits. A `fixHeader` that
            // throws counts as 0 ms and goes through the MIN_CHUNK_MS check like any short file.
            val added = missing.sortedBy { it.name }.mapNotNull { f ->
                val ms = runCatching { Wav.fixHeader(f) }.getOrDefault(0L)
                if (ms < MIN_CHUNK_MS) { f.delete(); null }
                else Chunk(chunkIndex(f.name)!!, f.name, cursor, ms).also { cursor += ms }
            }
            val chunks = m.chunks + added
            // A lastModified of 0 means the time is unknown, so the current time is used instead.
            val endedAt = d.lastModified().takeIf { it > 0 } ?: System.currentTimeMillis()
            val m2 = m.copy(chunks = chunks, endedAt = endedAt, minutesStatus = "pending")
            // If the save fails, the map still holds the pending meeting but the disk still says
            // recording, so the next launch repairs it again.
            runCatching { save(m2) }  // 盡力；失敗下次開 app 再撿
            // Listeners are not notified here.
            meetings = meetings + (m.id to m2)
        }
    }

    // ---- 持久化 -------------------------------------------------------

    private fun save(m: Meeting) {
        // `mkdirs` recreates the folder if it was removed.
        val d = dir(m.id).apply { mkdirs() }
        val f = File(d, "meeting.json")
        val af = AtomicFile(f)
        // AtomicFile replaces `meeting.json` only on `finishWrite`. `failWrite` discards the
        // partial write, so readers never see half a file.
        val out = af.startWrite()
        try {
            out.write(toJson(m).toString().toByteArray())
            af.finishWrite(out)
        } catch (e: Exception) {
            af.failWrite(out)
            throw e
        }
    }

    /**
     * Any read or parse error becomes null.
     */
    private fun load(dir: File): Meeting? = runCatching {
        fromJson(JSONObject(String(AtomicFile(File(dir, "meeting.json")).readFully())))
    }.getOrNull()

    /**
     * A null `minutes` is written as JSON null, so `optJSONObject` reads it back as null.
     */
    private fun toJson(m: Meeting) = JSONObject()
        .put("id", m.id)
        .put("startedAt", m.startedAt)
        .put("endedAt", m.endedAt)
        .put("minutesStatus", m.minutesStatus)
        .put("minutesError", m.minutesError)
        .put("audioDeleted", m.audioDeleted)
        .put("importedFrom", m.importedFrom)
        .put("templateName", m.templateName)
        .put("chunks", JSONArray(m.chunks.map {
            JSONObject()
                .put("index", it.index).put("file", it.file)
                .put("startMs", it.startMs).put("durationMs", it.durationMs)
                .put("status", it.status).put("text", it.text).put("error", it.error)
        }))
        .put("minutes", m.minutes?.let { mi ->
            JSONObject()
                .put("title", mi.title).put("template", mi.template)
                .put("model", mi.model).put("generatedAt", mi.generatedAt)
                .put("editedAt", mi.editedAt)
                .put("sections", JSONArray(mi.sections.map { s ->
                    JSONObject()
                        .put("name", s.name).put("type", s.type.name)
                        .put("columns", JSONArray(s.columns)).put("text", s.text)
                        .put("items", JSONArray(s.items))
                        .put("rows", JSONArray(s.rows.map { r -> JSONArray(r) }))
                }))
        } ?: JSONObject.NULL)

    /**
     * `id` and `startedAt` are required, and if either is missing the whole meeting fails to load.
     * Every other field falls back to a default.
     */
    private fun fromJson(j: JSONObject): Meeting {
        // Each chunk needs `index` and `file`. One bad chunk fails the whole meeting.
        val chunks = j.optJSONArray("chunks").objects().map {
            Chunk(it.getInt("index"), it.getString("file"), it.optLong("startMs"),
                it.optLong("durationMs"), it.optString("status", "pending"),
                it.optString("text"), it.optString("error"))
        }
        val mi = j.optJSONObject("minutes")
        val minutes = mi?.let {
            // 新格式：sections 陣列；沒有則走舊格式遷移
            val secs = it.optJSONArray("sections")?.objects()?.mapNotNull { o ->
                val type = runCatching { SectionType.valueOf(o.optString("type")) }.getOrNull()
                    ?: return@mapNotNull null
                MinuteSection(
                    name = o.optString("name"), type = type,
                    columns = o.optJSONArray("columns").strings(),
                    text = o.optString("text"),
                    items = o.optJSONArray("items").strings(),
                    rows = o.optJSONArray("rows").arrays()
                        .map { r -> (0 until r.length()).map { i -> r.optString(i) } })
            } ?: legacySections(it)
            Minutes(it.optString("title"), secs, it.optString("template"),
                it.optString("model"), it.optLong("generatedAt"), it.optLong("editedAt"))
        }
        return Meeting(
            id = j.getString("id"),
            startedAt = j.getLong("startedAt"),
            endedAt = j.optLong("endedAt"),
            chunks = chunks,
            minutes = minutes,
            minutesStatus = j.optString("minutesStatus", "none"),
            minutesError = j.optString("minutesError"),
            audioDeleted = j.optBoolean("audioDeleted"),
            importedFrom = j.optString("importedFrom"),
            templateName = j.optString("templateName"),
        )
    }

    /**
     * 舊資料遷移：把固定欄位 summary/decisions/actionItems/openIssues
     * 轉成四個內建分段。
     */
    private fun legacySections(mi: JSONObject) = listOf(
        MinuteSection("摘要", SectionType.TEXT, text = mi.optString("summary")),
        MinuteSection("決議事項", SectionType.LIST, items = mi.optJSONArray("decisions").strings()),
        MinuteSection("待辦事項", SectionType.TABLE,
            columns = listOf("事項", "負責人", "期限"),
            rows = mi.optJSONArray("actionItems").objects().map {
                // Each action-item object becomes one row of task, owner and due, matching the
                // three column names.
                listOf(it.optString("task"), it.optString("owner"), it.optString("due"))
            }),
        MinuteSection("未決事項", SectionType.LIST, items = mi.optJSONArray("openIssues").strings()),
    )

}

// JSONArray 的讀取輔助；陣列不存在時視為空。

fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Like `objects`, this skips elements of the wrong kind, so the result can be shorter than the
 * array.
 */
fun JSONArray?.arrays(): List<JSONArray> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONArray(it) }

/**
 * `strings` keeps every position, so the list length always equals the array length.
 */
fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }
