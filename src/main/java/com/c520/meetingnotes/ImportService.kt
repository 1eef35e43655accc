/*
 * Imports an audio file shared from another app as a new meeting, running as a foreground service.
 * A start intent reaches begin on the main thread, which enters the foreground, reads the file's
 * name and modification time, and starts a background thread. That thread decodes the audio into
 * chunk files and registers each one with Store. It then posts back to the main looper, which
 * either deletes the meeting and stops, or ends the meeting and polls Pipeline every two seconds
 * until transcription is idle, blocked or past the time limit. The companion's volatile status is
 * written from both threads and is what the notification and callers read.
 */
package com.c520.meetingnotes

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * 把其他 app 錄好的音檔匯入成一場會議：在前景服務裡解碼、切段，再交給處理管線，
 * 等轉錄結束（或卡住、逾時）才收掉通知。
 */
class ImportService : Service() {

    /** 匯入狀態與進度。 */
    data class Status(
        val running: Boolean = false,
        val name: String = "",
        val progress: Float = 0f,
        val meetingId: String? = null,
        val transcribing: Boolean = false,
        val error: String = "",
    )

    /**
     * Moves work from the import thread back to the main thread, so finish, notification updates
     * and pipeline polling all run on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Set on the main thread by a cancel intent and polled by the decoder on the import thread,
     * hence volatile.
     */
    @Volatile private var cancelRequested = false
    /**
     * Elapsed-realtime mark from which WAIT_MAX_MS is measured.
     */
    private var waitStarted = 0L

    override fun onCreate() {
        super.onCreate()
        // Store is used by begin and work, so it is initialised before any intent is handled.
        Store.init(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> { begin(intent.data); return START_NOT_STICKY }
            // Cancelling only raises the flag; the decoder sees it through its cancel check and
            // throws Cancelled, and work then deletes the meeting.
            ACTION_CANCEL -> { cancelRequested = true; return START_NOT_STICKY }
        }
        // An intent with no known action only stops the service when no import is in progress.
        if (!status.running) stopSelf()
        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // The system's foreground time limit ends the service but keeps the name, progress and
        // error, marking the import as not running.
        finish(status.copy(running = false))
    }

    private fun begin(uri: Uri?) {
        // 必須先立刻進前景，系統才不會在幾秒內把這個服務拔掉。
        try {
            // A service started with startForegroundService must call startForeground even for a
            // duplicate share, so this runs before the running check below.
            startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (_: Exception) {
            status = Status(error = "無法開始匯入")
            Events.changed()
            stopSelf()
            return
        }
        // The import already running keeps going and keeps its own status.
        if (status.running) return  // 一次只匯入一個檔案，重複分享就忽略
        val source = uri ?: run { finish(Status(error = "沒有收到檔案")); return }
        cancelRequested = false
        val (name, modified) = fileInfo(source)
        status = Status(running = true, name = name)
        Events.changed()
        // Decoding blocks, so it runs on its own thread; name and modified were read here on the
        // main thread first.
        Thread({ work(source, name, modified) }, "import").start()
    }

    private fun work(source: Uri, name: String, modifiedMs: Long) {
        var meetingId: String? = null
        var current: ChunkWriter? = null
        var audioMs = 0L
        var cancelled = false
        var failure = ""
        try {
            // Zero when the length can't be read; it is only used to back-date the start time.
            val durationMs = durationOf(source)
            val meeting = Store.createMeeting(startTime(name, modifiedMs, durationMs), name)
            meetingId = meeting.id
            status = status.copy(meetingId = meeting.id)
            Events.changed()
            // Holds FRAME_SAMPLES 16-bit samples at two bytes each and is shared by every writer,
            // so no buffer is allocated per frame.
            val scratch = ByteArray(FRAME_SAMPLES * 2)
            var lastTick = 0L
            AudioCodec.decode(
                this,
                source,
                { cancelRequested },
                { fraction: Float ->
                    status = status.copy(progress = fraction)
                    // Progress is stored on every callback, but the notification and Events are
                    // refreshed at most once per second.
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastTick >= 1000) {
                        lastTick = now
                        main.post { refreshNotification() }
                        Events.changed()
                    }
                },
                { frame: ShortArray, length: Int ->
                    val writer = current
                        ?: ChunkWriter(Store.newChunkFile(meeting.id), audioMs).also { current = it }
                    writer.write(frame, length, scratch)
                    if (writer.shouldCut()) {
                        audioMs += finishChunk(meeting.id, writer)
                        // Clearing the writer makes the next frame open a new chunk file.
                        current = null
                    }
                },
            )
            // Flushes the last partial chunk; clearing current keeps the finally block from
            // deleting it.
            current?.let { audioMs += finishChunk(meeting.id, it) }
            current = null
            // Zero means nothing decoded or every chunk was shorter than MIN_CHUNK_MS and dropped.
            if (audioMs == 0L) failure = "這個檔案沒有讀到聲音"
        } catch (_: AudioCodec.Cancelled) {
            cancelled = true
        } catch (_: Exception) {
            // 已寫好的段落照樣保留。
            failure = if (audioMs > 0) "檔案後段讀不到，只匯入前面 ${durationText(audioMs)}"
            else "無法讀取這個檔案（格式不支援或檔案已損壞）"
        } finally {
            // Only a chunk left open by an exception or cancel is still here; its file is
            // discarded, while chunks already added to Store remain.
            current?.let { runCatching { it.close() }; it.file.delete() }
        }
        val finalMeetingId = meetingId
        main.post {
            // No meeting, a cancel or no audio deletes the meeting; a cancel finishes with an
            // empty error, so no message is shown.
            if (finalMeetingId == null || cancelled || audioMs == 0L) {
                finalMeetingId?.let { Store.delete(it) }
                finish(Status(error = if (cancelled) "" else failure.ifBlank { "匯入失敗" }))
                return@post
            }
            // A failure to end the meeting is ignored so the transcription wait still happens.
            runCatching { Store.endMeeting(finalMeetingId) }
            // 匯入完成，接著等處理管線把段落轉成文字。
            status = status.copy(progress = 1f, transcribing = true, error = failure)
            Pipeline.kick(applicationContext)
            Events.changed()
            waitStarted = SystemClock.elapsedRealtime()
            waitForPipeline()
        }
    }

    /** 收尾並寫入索引；回傳這段的實際長度（毫秒）。不到一秒就回 0，檔案刪掉。 */
    private fun finishChunk(meetingId: String, writer: ChunkWriter): Long {
        // close returns the chunk length in milliseconds; a chunk shorter than MIN_CHUNK_MS adds
        // nothing to audioMs.
        val length = writer.close()
        if (length < MIN_CHUNK_MS) {
            writer.file.delete()
            return 0L
        }
        // 轉成 .m4a；轉檔失敗時保留 WAV。
        val m4a = File(writer.file.parentFile, writer.file.name.removeSuffix(".wav") + ".m4a")
        val kept = try {
            AudioCodec.encodeWavToM4a(writer.file, m4a)
            writer.file.delete()
            m4a
        } catch (_: Exception) {
            // Removes any half-written m4a so only the WAV is registered.
            m4a.delete()
            writer.file
        }
        Store.addChunk(meetingId, kept, writer.startMs, length)
        // Kicking after each chunk lets transcription start while decoding continues.
        Pipeline.kick(applicationContext)
        return length
    }

    private fun waitForPipeline() {
        val elapsed = SystemClock.elapsedRealtime() - waitStarted
        // 管線還在跑、沒被擋住、也還沒逾時，就繼續等。
        if (Pipeline.busy && Pipeline.blocked.isEmpty() && elapsed < WAIT_MAX_MS) {
            refreshNotification()
            main.postDelayed({ waitForPipeline() }, 2000)
            return
        }
        // Drops running, meetingId and progress but keeps any partial-import error.
        finish(Status(error = status.error))
    }

    private fun finish(result: Status) {
        status = result
        // Removes the notification as the service leaves the foreground.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Events.changed()
    }

    /** 檔名與最後修改時間；讀不到檔名就用 URI 的最後一段。 */
    private fun fileInfo(uri: Uri): Pair<String, Long> {
        val info = runCatching {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val name = cursor.getColumnIndex("_display_name")
                    .takeIf { it >= 0 }?.let { cursor.getString(it) }
                // last_modified is already in milliseconds; date_modified is in seconds, so it is
                // multiplied by 1000.
                val modified = cursor.getColumnIndex("last_modified")
                    .takeIf { it >= 0 }?.let { cursor.getLong(it) }
                    ?: cursor.getColumnIndex("date_modified")
                        .takeIf { it >= 0 }?.let { cursor.getLong(it) * 1000 }
                (name ?: "") to (modified ?: 0L)
            }
        }.getOrNull()
        // A blank or unreadable display name falls back to the URI's last segment, then to a fixed
        // name.
        val name = info?.first?.takeIf { it.isNotBlank() }
            ?: uri.lastPathSegment?.substringAfterLast('/') ?: "錄音檔"
        return name to (info?.second ?: 0L)
    }

    /**
     * Any failure to open the source or parse the duration yields 0.
     */
    private fun durationOf(uri: Uri): Long = runCatching {
        MediaMetadataRetriever().use { retriever ->
            retriever.setDataSource(this, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        }
    }.getOrDefault(0L)

    /** 會議起始時間：檔名裡的日期為準（精確到秒），其次是檔案修改時間減去長度，都沒有才用現在。 */
    private fun startTime(name: String, modifiedMs: Long, durationMs: Long): Long {
        // The six groups are year, month, day, hour, minute and second; an impossible value such
        // as month 13 makes LocalDateTime throw, and the code falls through to the modification
        // time.
        val match = NAME_TIME.find(name)
        if (match != null) {
            val (y, mo, d, h, mi, s) = match.destructured
            val millis = runCatching {
                LocalDateTime.of(y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt(), s.toInt())
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }.getOrNull()
            if (millis != null) return millis
        }
        // Treats the modification time as the end of the recording, so a file modified at T with
        // 60000 ms of audio starts at T minus 60000.
        return if (modifiedMs > 0) modifiedMs - durationMs else System.currentTimeMillis()
    }

    // --- 通知 ---

    private fun refreshNotification() {
        // A refresh posted before finish would otherwise re-post the notification after it was
        // removed.
        if (!status.running) return
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // The channel is created lazily the first time a notification is built.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(NotificationChannel(
                CHANNEL_ID, "匯入與處理", NotificationManager.IMPORTANCE_LOW))
        }
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentIntent(open)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setContentText(status.name)
        if (status.transcribing) {
            val meeting = status.meetingId?.let { Store.get(it) }
            val total = meeting?.chunks?.size ?: 0
            // Counts chunks that have left the pending status; with 3 of 5 done the title reads
            // 3/5, and once all are done the generic title shows.
            val done = meeting?.chunks?.count { it.status != "pending" } ?: 0
            notification.setContentTitle(if (total > 0 && done < total) "轉文字中 $done/$total 段" else "整理會議記錄中…")
                .apply { if (total > 0) setProgress(total, done, false) }
        } else {
            // Progress uses a 0–1000 scale, so a fraction of 0.4567 shows 45% with a bar at 456;
            // the bar is indeterminate before the import is running.
            notification.setContentTitle(if (status.running) "匯入中 ${(status.progress * 100).toInt()}%" else "準備匯入…")
                .setProgress(1000, (status.progress * 1000).toInt(), !status.running)
                .apply {
                    // The cancel action is only offered while the import is running.
                    if (status.running) addAction(Notification.Action.Builder(null, "取消",
                        PendingIntent.getService(this@ImportService, 1,
                            Intent(this@ImportService, ImportService::class.java).setAction(ACTION_CANCEL),
                            PendingIntent.FLAG_IMMUTABLE)).build())
                }
        }
        // 前景服務通知立即顯示。
        notification.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        return notification.build()
    }

    companion object {
        private const val ACTION_START = "com.c520.meetingnotes.action.IMPORT"
        private const val ACTION_CANCEL = "com.c520.meetingnotes.action.IMPORT_CANCEL"
        private const val CHANNEL_ID = "processing"
        private const val NOTIFICATION_ID = 2

        /** 等轉錄完的最長時間。 */
        private const val WAIT_MAX_MS = 3 * 60 * 60 * 1000L

        /** 檔名裡的日期時間，例如 20250118_173000 或 2025-01-18 17-30-00。 */
        private val NAME_TIME =
            Regex("""(20\d{2})[-_.]?(\d{2})[-_.]?(\d{2})[ _T.-]?(\d{2})\D?(\d{2})\D?(\d{2})""")

        /**
         * Written from the import thread and the main thread and read by callers; volatile makes
         * each new copy visible across them.
         */
        @Volatile
        var status = Status()

        fun start(context: Context, uri: Uri) {
            // The read grant passes this app's access to the shared URI on to the service, and
            // begin calls startForeground first as this start method requires.
            context.startForegroundService(Intent(context, ImportService::class.java)
                .setAction(ACTION_START).setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }

        fun cancel(context: Context) {
            // 轉文字階段不提供取消。
            if (status.running && !status.transcribing) {
                context.startService(Intent(context, ImportService::class.java).setAction(ACTION_CANCEL))
            }
        }

        /** 清掉匯入失敗訊息。 */
        fun clearError() {
            // Only clears while idle, so a running import's status is never reset.
            if (!status.running && status.error.isNotEmpty()) {
                status = Status()
                Events.changed()
            }
        }
    }
}
