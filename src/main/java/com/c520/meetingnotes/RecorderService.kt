/*
 * Records the microphone as a foreground service, writing 16-bit mono audio into chunk files that
 * are registered with Store and passed to Pipeline for transcription while recording goes on. The
 * companion's start, pause, resume and stop send intent actions to onStartCommand; begin starts a
 * "recorder" thread running recordLoop, and later commands reach that thread only through the
 * volatile running and pauseRequested flags. When the loop exits it posts onRecordingEnded to the
 * main thread, which closes the meeting and polls Pipeline until idle or the deadline before
 * leaving the foreground. Both threads replace the shared companion status and then call
 * Events.changed.
 */
package com.c520.meetingnotes

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import kotlin.math.log10

// 結束錄音後等轉錄/摘要處理完的最長時間；到了就放手，免得前景服務被卡住。
private const val FINISH_WAIT_MS = 2 * 60 * 1000L

/**
 * 前景服務：在背景錄音，可暫停/繼續。
 *
 * 按下結束後服務不會立刻停，而是等 Pipeline 把這場的轉錄處理完
 * （或到 deadline）才結束前景狀態並自我停止。
 */
class RecorderService : Service() {

    /**
     * Written on the main thread and read by the recorder thread on every loop pass; clearing it
     * ends the loop after the current read.
     */
    @Volatile private var running = false
    /**
     * The loop compares this with its local paused copy and acts only on a change, so repeated
     * pause or resume intents do nothing extra.
     */
    @Volatile private var pauseRequested = false

    /**
     * Notification refreshes and the end-of-recording work are posted here so they run on the main
     * thread, not the recorder thread.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate(); Store.init(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> begin()
            ACTION_PAUSE -> pauseRequested = true
            ACTION_RESUME -> pauseRequested = false
            ACTION_STOP -> running = false   // 讓迴圈收尾並寫出最後一塊
            // 不認得的指令：沒在錄、也沒在等收尾 => 別把服務留著
            else -> if (!running && !status.finishing) stopSelf()
        }
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY
    }

    /**
     * Clearing running lets a still-running loop exit and finish its last chunk.
     */
    override fun onDestroy() { running = false; super.onDestroy() }
    override fun onBind(intent: Intent?): IBinder? = null

    private fun begin() {
        // Computed before startForeground so that a second START shows the current status instead
        // of a fresh recording state.
        val already = running || status.finishing
        // startForegroundService 之後一律要呼叫 startForeground，已在錄或在收尾時也一樣。
        try {
            startForeground(NOTIFICATION_ID,
                notification(if (already) status else Status(recording = true)),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } catch (e: Exception) {
            // On failure the status keeps only the error, and no meeting or thread is created.
            status = Status(error = "無法開始錄音：${e.message}"); Events.changed(); stopSelf(); return
        }
        if (already) return   // 已在錄，或已在等 finish — 不要開第二個錄音迴圈
        val m = try { Store.createMeeting() } catch (e: Exception) {
            status = Status(error = "無法建立會議，手機儲存空間可能不足")
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); Events.changed(); return
        }
        // Both flags are set before the thread starts, so its first while check already sees
        // running as true.
        running = true; pauseRequested = false
        status = Status(meetingId = m.id, recording = true)
        Thread({ recordLoop(m.id) }, "recorder").start()
        Events.changed()
    }

    private fun recordLoop(meetingId: String) {
        var recorder: AudioRecord? = null
        var writer: ChunkWriter? = null
        var elapsed = 0L
        var paused = false
        var error = ""
        val frame = ShortArray(FRAME_SAMPLES)      // 100 ms
        // Two bytes per 16-bit sample; the buffer is reused for every frame passed to
        // ChunkWriter.write.
        val pcm = ByteArray(FRAME_SAMPLES * 2)
        try {
            recorder = createRecorder()
            recorder.startRecording()
            // elapsed holds the total length of closed chunks; the open chunk's durationMs is
            // added on top for the status.
            while (running) {
                if (pauseRequested != paused) {
                    paused = pauseRequested
                    if (paused) {                            // 暫停 = 關 mic、收尾目前 chunk
                        recorder.stop()
                        // A discarded short chunk returns 0, so elapsed only grows by audio that
                        // was kept.
                        if (writer != null) elapsed += finishChunk(meetingId, writer)
                        writer = null
                    } else {
                        recorder.startRecording()
                    }
                    status = status.copy(paused = paused, elapsedMs = elapsed, level = 0f)
                    main.post { refreshNotification() }
                    Events.changed()
                }
                // While paused the mic is stopped and the thread polls the flags every 100 ms.
                if (paused) { SystemClock.sleep(100); continue }
                val n = recorder.read(frame, 0, frame.size)
                // A negative count is an AudioRecord error code; throwing sends control to the
                // finally block.
                if (n < 0) throw IllegalStateException("麥克風讀取失敗（代碼 $n）")
                if (n == 0) continue
                // The writer is opened on the first non-empty read, starting at the current
                // elapsed offset, so a resume creates no file until audio arrives.
                if (writer == null) writer = ChunkWriter(Store.newChunkFile(meetingId), elapsed)
                val rms = writer.write(frame, n, pcm)
                status = status.copy(elapsedMs = elapsed + writer.durationMs, level = level(rms))
                if (writer.shouldCut()) { elapsed += finishChunk(meetingId, writer); writer = null }
            }
        } catch (e: Exception) {
            error = e.message ?: e.toString()
        } finally {
            // stop is wrapped so a failure there does not skip release or the final chunk.
            runCatching { recorder?.stop() }; recorder?.release()
            writer?.let { runCatching { finishChunk(meetingId, it) } }   // 留住最後一塊
            // error stays empty on a normal stop, so the UI shows no message.
            main.post { onRecordingEnded(meetingId, error) }
        }
    }

    @Suppress("MissingPermission")   // 下面已先檢查錄音權限
    private fun createRecorder(): AudioRecord {
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED)
            throw IllegalStateException("沒有麥克風權限")
        val minBuf = AudioRecord.getMinBufferSize(
            Wav.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // A result of zero or less is an error code, not a buffer size.
        if (minBuf <= 0) throw IllegalStateException("這支手機不支援 16kHz 錄音")
        val r = AudioRecord(MediaRecorder.AudioSource.MIC, Wav.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, 64000))
        if (r.state != AudioRecord.STATE_INITIALIZED) {
            r.release()
            throw IllegalStateException("麥克風被其他 App 佔用，或初始化失敗")
        }
        return r
    }

    /** 收尾一塊並登記到 Store；回傳這塊的長度（ms），不到 1 秒則丟掉並回傳 0。 */
    private fun finishChunk(meetingId: String, w: ChunkWriter): Long {
        val ms = w.close()
        if (ms < MIN_CHUNK_MS) { w.file.delete(); return 0 }     // <1 s 的尾巴丟掉
        Store.addChunk(meetingId, w.file, w.startMs, ms)
        // Kicking after each kept chunk lets transcription start during recording.
        Pipeline.kick(applicationContext)                // 邊錄邊轉錄
        return ms
    }

    /**
     * Converts RMS to dBFS and maps -60..0 dB onto 0..1; e.g. rms 3277 gives about -20 dB, so
     * (−20+60)/60 ≈ 0.67. The 1e-9 keeps log10 away from zero.
     */
    private fun level(rms: Double): Float =
        (((20 * log10(rms / 32768.0 + 1e-9)) + 60) / 60).coerceIn(0.0, 1.0).toFloat()

    /**
     * 錄音迴圈結束後在主執行緒執行：關閉會議、刪掉沒錄到東西的空會議，
     * 然後進入 finishing 狀態，等 Pipeline 處理完。
     */
    private fun onRecordingEnded(meetingId: String, error: String) {
        runCatching { Store.endMeeting(meetingId) }
        // 空錄音不留：權限被拒/麥克風立刻報錯時，不該留一條
        // 0 秒、無摘要的假會議。
        val cur = Store.get(meetingId)
        // Deleted only when neither a chunk was registered nor any audio bytes were stored.
        if (cur != null && cur.chunks.isEmpty() && Store.audioBytes(meetingId) == 0L)
            Store.delete(meetingId)
        // copy keeps meetingId and elapsedMs for the UI while switching to the finishing state.
        status = status.copy(recording = false, paused = false, finishing = true,
            level = 0f, error = error)
        refreshNotification()
        // Kicked again so the final chunk is picked up.
        Pipeline.kick(applicationContext)
        Events.changed()
        // The deadline is measured on the elapsed-realtime clock, so wall-clock changes do not
        // shift it.
        waitForPipeline(SystemClock.elapsedRealtime() + FINISH_WAIT_MS)
    }

    /** 每 2 秒看一次 Pipeline 是否還在忙；閒下來或過了 deadline 就結束前景服務。 */
    private fun waitForPipeline(deadline: Long) {
        if (!Pipeline.busy || SystemClock.elapsedRealtime() >= deadline) {
            // meetingId, timing and flags are reset, leaving only the error for the UI.
            status = Status(error = status.error)   // 只留 error 給 UI 顯示
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            Events.changed()
            return
        }
        // Re-posts itself every 2000 ms with the same deadline until one of the exit conditions
        // holds.
        main.postDelayed({ waitForPipeline(deadline) }, 2000)
    }

    private fun refreshNotification() {
        // Keeps an update posted late from the loop from showing the notification again after the
        // service has left the foreground.
        if (!running && !status.finishing) return
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIFICATION_ID, notification(status))
    }

    private fun notification(s: Status): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created on first use.
        if (nm.getNotificationChannel(CHANNEL_ID) == null)
            nm.createNotificationChannel(NotificationChannel(
                CHANNEL_ID, "錄音", NotificationManager.IMPORTANCE_LOW))
        val openApp = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE)
        val b = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        when {
            // The finishing notification has no actions, so the user cannot pause or stop during
            // processing.
            s.finishing ->
                b.setContentTitle("整理會議記錄中…").setContentText("轉完文字就會自動結束")
            s.paused ->
                b.setContentTitle("已暫停").setContentText("已錄 ${clock(s.elapsedMs)}")
                    .addAction(action(ACTION_RESUME, "繼續"))
                    .addAction(action(ACTION_STOP, "結束"))
            else ->
                b.setContentTitle("錄音中").setShowWhen(true).setUsesChronometer(true)
                    .setWhen(System.currentTimeMillis() - s.elapsedMs)
                    .addAction(action(ACTION_PAUSE, "暫停"))
                    .addAction(action(ACTION_STOP, "結束"))
        }
        return b.build()
    }

    private fun action(act: String, title: String): Notification.Action {
        // Each action gets its own request code from its name, keeping the pause, resume and stop
        // PendingIntents separate.
        val pi = PendingIntent.getService(this, act.hashCode(),
            Intent(this, RecorderService::class.java).setAction(act),
            PendingIntent.FLAG_IMMUTABLE)
        return Notification.Action.Builder(null, title, pi).build()
    }

    /**
     * Snapshot of the recording state that the UI reads; it is replaced with copy instead of being
     * changed in place.
     */
    data class Status(
        val meetingId: String? = null,
        val recording: Boolean = false,
        val paused: Boolean = false,
        val finishing: Boolean = false,   // 結束後等轉錄處理完成
        val elapsedMs: Long = 0,
        val level: Float = 0f,
        val error: String = "",
    )

    companion object {
        private const val CHANNEL_ID = "recording"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_START = "com.c520.meetingnotes.action.START"
        private const val ACTION_PAUSE = "com.c520.meetingnotes.action.PAUSE"
        private const val ACTION_RESUME = "com.c520.meetingnotes.action.RESUME"
        private const val ACTION_STOP = "com.c520.meetingnotes.action.STOP"

        /**
         * Shared by the main and recorder threads; volatile so each sees the other's latest
         * replacement.
         */
        @Volatile var status = Status()

        fun start(context: Context) {
            // Started as a foreground service, which is why begin must call startForeground on
            // every START.
            context.startForegroundService(
                Intent(context, RecorderService::class.java).setAction(ACTION_START))
        }

        fun pause(context: Context) = send(context, ACTION_PAUSE)
        fun resume(context: Context) = send(context, ACTION_RESUME)
        fun stop(context: Context) = send(context, ACTION_STOP)

        private fun send(context: Context, action: String) {
            // Commands are dropped unless a recording is active, so they never bring up an idle
            // service.
            if (!status.recording) return   // startService 會把服務拉起來；不需要的話別拉
            context.startService(Intent(context, RecorderService::class.java).setAction(action))
        }
    }
}
