package com.c520.meetingnotes

import android.content.Context
import android.icu.text.Transliterator
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Processes meetings in the background on a single thread.
 *
 * Every round re-reads Store and works through what is still pending:
 *  - Transcription: the first pending chunk, oldest meeting first.
 *  - Minutes: the oldest meeting that is not recording, has minutes pending
 *    and has no pending chunks left.
 *
 * A transient failure (network, retryable API error) reschedules the round
 * with exponential back-off. A missing key pauses that kind of work for the
 * round and surfaces a message in [blocked]; repeated or permanent failures
 * mark the chunk or meeting as failed.
 */
object Pipeline {

    /**
     * One thread runs every round and retry, so attempts, retry and backoffMs need no locking as
     * long as they are touched only from here. Daemon, so it never keeps the process alive.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "pipeline").apply { isDaemon = true }
    }
    private val queued = AtomicInteger(0)
    /** True from scheduling until the round finishes, including retry waits. */
    val busy: Boolean get() = queued.get() > 0 || running || retryPending
    @Volatile private var context: Context? = null

    private var backoffMs = 0L
    @Volatile private var retryPending = false
    /** The scheduled retry round, if any. */
    private var retry: ScheduledFuture<*>? = null

    // How many times each unit of work has failed, keyed by Work.key.
    // Reaching MAX_ATTEMPTS marks the work as failed instead of retrying again.
    private val attempts = HashMap<String, Int>()
    private const val MAX_ATTEMPTS = 6

    /** One soft message consolidated from whatever could not proceed this round. */
    @Volatile var blocked: String = ""
        private set

    /**
     * Schedule a round on the pipeline thread. Safe to call repeatedly; rounds
     * are serialised on one thread.
     */
    fun kick(context: Context) {
        // The application context, because this object holds it for the life of the process.
        this.context = context.applicationContext
        queued.incrementAndGet()
        executor.execute {
            // Set before queued is decremented so busy never reads false in between.
            running = true
            queued.decrementAndGet()
            try {
                round()
            } finally {
                running = false
            }
        }
    }

    @Volatile private var running = false

    private fun round() {
        // Consume the pending retry; if this round fails partially it schedules
        // a fresh one with longer backoff.
        retry?.cancel(false); retry = null
        retryPending = false
        val ctx = context ?: return
        val s = Settings(ctx)
        var transcribeBlocked = false
        var minutesBlocked = false
        val silenced = ArrayList<String>()
        var needsRetry = false

        /**
         * Stops offering this kind of work for the rest of the round, optionally
         * recording a message for the user.
         */
        fun silence(work: Work, message: String?) {
            // Every pass of the loop must either change the work's status or silence its kind.
            // Otherwise nextWork returns the same item again and the round never ends.
            if (work is Work.Transcribe) transcribeBlocked = true else minutesBlocked = true
            if (message != null) silenced.add(message)
        }

        while (true) {
            val work = nextWork(transcribe = !transcribeBlocked, minutes = !minutesBlocked)
                ?: break

            val notReady = when (work) {
                is Work.Transcribe -> if (!s.transcribeReady) "還沒設定 ${s.asrProvider.label} 的金鑰，錄好的音檔會等設定後再轉文字" else null
                is Work.Summarize -> if (!s.summarizeReady) "還沒設定 ${s.llmProvider.label} 的金鑰，設定後會自動產生會議記錄" else null
            }
            if (notReady != null) {
                silence(work, notReady)
                continue
            }

            try {
                when (work) {
                    is Work.Transcribe -> transcribe(s, work)
                    is Work.Summarize -> summarize(s, work)
                }
                attempts.remove(work.key)
            } catch (e: ApiException) {
                val msg = e.message.orEmpty()
                when (e.kind) {
                    // Credentials: nothing recovers until the user fixes a key.
                    ApiException.Kind.AUTH -> silence(work, msg)

                    ApiException.Kind.RETRY -> {
                        if (retryAllowed(work, msg)) {
                            silence(work, null)
                            needsRetry = true
                        }
                    }

                    ApiException.Kind.FATAL -> markFailed(work, msg)
                }
            } catch (e: IOException) {
                // Being offline is always retried; other I/O errors (timeouts,
                // dropped connections) count towards the attempt limit.
                val isOffline = e is UnknownHostException ||
                    e is ConnectException || e is NoRouteToHostException
                // Offline errors skip the counter, so they never mark work failed. They keep
                // retrying at up to 5 minutes apart.
                if (isOffline || retryAllowed(work, "連線逾時或中斷")) {
                    silence(work, null)
                    needsRetry = true
                }
            } catch (e: Exception) {
                // Anything else is specific to this chunk or meeting. Record it
                // and move on instead of re-throwing into the pool.
                markFailed(work, "處理時發生錯誤（${e.javaClass.simpleName}）")
            }
        }

        setBlocked(silenced.joinToString("\n"))

        // Backoff restarts only after a round that needed no retry.
        if (needsRetry) scheduleRetry() else backoffMs = 0L
    }

    /** Oldest meeting first, for both transcription and minutes. */
    private fun nextWork(transcribe: Boolean, minutes: Boolean): Work? {
        // Store is re-read on every pass, so status written by the previous pass is seen.
        val all = Store.all().sortedBy { it.startedAt }

        if (transcribe) {
            // The first pending chunk of the oldest meeting that has one.
            all.forEach { m ->
                m.chunks.firstOrNull { it.status == "pending" }?.let { return Work.Transcribe(m, it) }
            }
        }
        if (minutes) {
            // Within a meeting, let transcription catch up first.
            for (m in all) {
                // A meeting still recording may get more chunks, so its minutes wait.
                if (m.isRecording) continue
                if (m.minutesStatus == "pending" && m.pendingChunks == 0) {
                    return Work.Summarize(m)
                }
            }
        }
        return null
    }

    /** Whether this unit of work should be tried again, giving up at MAX_ATTEMPTS. */
    private fun retryAllowed(work: Work, message: String): Boolean {
        // With MAX_ATTEMPTS = 6, failures 1 to 5 are retried. The sixth marks the work failed, which
        // clears its count, so a later manual retry starts from zero.
        val n = (attempts[work.key] ?: 0) + 1
        return if (n < MAX_ATTEMPTS) {
            attempts[work.key] = n
            true
        } else {
            markFailed(work, "多次重試仍失敗：$message")
            false
        }
    }

    private fun transcribe(s: Settings, w: Work.Transcribe) {
        val file = File(Store.dir(w.meeting.id), w.chunk.file)
        if (!file.exists()) throw ApiException(ApiException.Kind.FATAL, "找不到這段的錄音檔")

        // Compress before uploading.
        val upload = if (file.name.endsWith(".wav")) compress(w.meeting.id, w.chunk, file) else file

        val raw = Api.transcribe(s, upload, whisperPrompt(s, w), s.glossaryTerms())
        // Converts Simplified output to Traditional; text that is already
        // Traditional is left as it is.
        val text = toTraditional(raw)
        Store.updateChunk(w.meeting.id, w.chunk.index) { it.copy(text = text, status = "done", error = "") }
    }

    /**
     * Re-encode the WAV to m4a before upload.
     *
     * Only a successful encode swaps anything in: the chunk entry is pointed at
     * the m4a before the wav is deleted. If encoding throws, the partial m4a is
     * removed and the original wav is uploaded instead.
     */
    private fun compress(meetingId: String, chunk: Chunk, wav: File): File {
        // For example "3.wav" becomes "3.m4a" in the same directory.
        val out = File(wav.parentFile, wav.name.removeSuffix(".wav") + ".m4a")
        return try {
            AudioCodec.encodeWavToM4a(wav, out)
            // The entry is pointed at the m4a before the wav is deleted, so it never names a
            // missing file. A later attempt sees the m4a and does not compress again.
            Store.updateChunk(meetingId, chunk.index) { it.copy(file = out.name) }
            wav.delete()
            out
        } catch (e: Exception) {
            out.delete()    // no partial files left to pile up
            wav
        }
    }

    /**
     * Builds the transcription prompt: glossary terms, a fixed instruction in
     * Traditional Chinese, and the tail of the previous transcribed chunk.
     */
    private fun whisperPrompt(s: Settings, w: Work.Transcribe): String {
        // Cut at 100 characters, which can shorten the last term.
        val terms = s.glossaryTerms().joinToString("、").take(100)
        // Only text we already have, from the last finished, non-blank chunk
        // before this one.
        val tail = w.meeting.chunks
            .lastOrNull { it.index < w.chunk.index && it.status == "done" && it.text.isNotBlank() }
            ?.text?.takeLast(60).orEmpty()
        // Full-width punctuation becomes its ASCII form, and U+FFFD becomes a comma.
        val sample = tail.map { PLAIN_PUNCT[it] ?: it }.joinToString("")
        return buildString {
            if (terms.isNotEmpty()) append("會出現的名詞:").append(terms).append("。")
            append("以下是台灣的會議錄音,使用繁體中文與標點符號。").append(sample)
        }
    }

    private val PLAIN_PUNCT = mapOf('，' to ',', '？' to '?', '！' to '!', '：' to ':', '；' to ';', '\uFFFD' to ',')

    private fun summarize(s: Settings, w: Work.Summarize) {
        val meeting = w.meeting
        val transcript = meeting.transcriptForPrompt()
        // A meeting whose chunks are all failed or blank is marked failed rather than sent empty.
        if (meeting.chunks.none { it.status == "done" && it.text.isNotBlank() }) {
            throw ApiException(ApiException.Kind.FATAL, "沒有轉出任何文字，無法整理會議記錄")
        }
        val context = buildString {
            val day = SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.TAIWAN).format(Date(meeting.startedAt))
            append("開始時間：").append(day)
            append("，長度約 ").append(durationText(meeting.durationMs))
            if (meeting.importedFrom.isNotBlank()) append("（由錄音檔匯入）")
        }
        val template = s.template(meeting.templateName)
        val minutes = Api.summarize(s, transcript, s.glossaryTerms(), template, context)
        Store.update(w.meeting.id) {
            it.copy(minutes = minutes, minutesStatus = "done", minutesError = "")
        }
    }

    private fun markFailed(work: Work, message: String) {
        // A later manual retry starts from zero attempts.
        attempts.remove(work.key)
        when (work) {
            is Work.Transcribe -> Store.updateChunk(work.meeting.id, work.chunk.index) {
                it.copy(status = "failed", error = message)
            }
            is Work.Summarize -> Store.update(work.meeting.id) {
                it.copy(minutesStatus = "failed", minutesError = message)
            }
        }
    }

    private fun scheduleRetry() {
        // The first call doubles 0 and is lifted to 5 s. After that the delays are 10, 20, 40, 80
        // and 160 s, then capped at 300 s.
        backoffMs = (backoffMs * 2).coerceIn(5_000L, 300_000L)
        retryPending = true
        // Runs round directly rather than through kick, so queued stays untouched. retryPending
        // keeps busy true during the wait.
        retry = executor.schedule({
            running = true
            try { round() } finally { running = false }
        }, backoffMs, TimeUnit.MILLISECONDS)
        Events.changed()
    }

    private fun setBlocked(message: String) {
        if (blocked != message) {
            blocked = message
            Events.changed()
        }
    }

    /** Regenerate minutes from the existing transcript. Used by "re-summarize". */
    fun regenerateMinutes(context: Context, meetingId: String, template: String? = null) {
        Store.update(meetingId) {
            // A recording meeting is left as it is. kick still runs, but nextWork skips it.
            if (it.isRecording) it else it.copy(
                minutesStatus = "pending", minutesError = "", templateName = template ?: it.templateName
            )
        }
        kick(context)
    }

    /** Retry every failed chunk of a meeting. */
    fun retryFailedChunks(context: Context, meetingId: String) {
        Store.update(meetingId) { m ->
            m.copy(chunks = m.chunks.map { if (it.status == "failed") it.copy(status = "pending", error = "") else it })
        }
        kick(context)
    }

    /**
     * ICU transliterators between Simplified and Traditional Chinese. Null when
     * the device cannot provide them, in which case text passes through
     * unchanged.
     */
    private val hansToHantTransliterator: Transliterator? by lazy {
        // runCatching turns a missing ICU transform into null, and toTraditional then returns the
        // text unchanged.
        runCatching { Transliterator.getInstance("Hans-Hant") }.getOrNull()
    }

    private val hantToHansTransliterator: Transliterator? by lazy {
        runCatching { Transliterator.getInstance("Hant-Hans") }.getOrNull()
    }

    private fun toTraditional(text: String): String {
        val hansToHant = hansToHantTransliterator ?: return text
        val hantToHans = hantToHansTransliterator ?: return text

        // Counts single UTF-16 chars that change when transliterated alone. Context-dependent
        // conversions are not seen here.
        fun changedCount(s: String, transliterator: Transliterator): Int {
            var count = 0
            for (i in s.indices) {
                val ch = s[i].toString()
                if (transliterator.transliterate(ch) != ch) count++
            }
            return count
        }

        // More Simplified than Traditional characters: convert the whole text.
        if (changedCount(text, hansToHant) > changedCount(text, hantToHans)) {
            return hansToHant.transliterate(text)
        }

        // Otherwise convert clause by clause: only clauses without Traditional
        // characters, with at least two Simplified ones, or one when next to
        // such a clause.
        val clauses = text.split(CLAUSE)
        val clean = clauses.map { changedCount(it, hantToHans) == 0 }
        val score = clauses.map { changedCount(it, hansToHant) }

        val isSimplified = clauses.indices.map { i ->
            clean[i] && score[i] >= 2
        }
        return clauses.indices.joinToString("") { i ->
            val isNeighbor = (i - 1 in isSimplified.indices && isSimplified[i - 1]) ||
                (i + 1 in isSimplified.indices && isSimplified[i + 1])
            // A clause with only one Simplified character is converted only beside a clause with
            // two or more. Neighbours are judged from isSimplified, so this does not chain
            // further.
            if (clean[i] && (isSimplified[i] || (isNeighbor && score[i] >= 1))) {
                hansToHant.transliterate(clauses[i])
            } else {
                clauses[i]
            }
        }
    }

    /**
     * A zero-width split after each punctuation mark. The mark stays with the clause before it, so
     * joining with "" rebuilds the text exactly. For example "好，走。" gives "好，", "走。" and "".
     */
    private val CLAUSE = Regex("(?<=[，。！？、,!?])")

    /** A unit of work the pipeline can perform. */
    private sealed interface Work {
        data class Transcribe(val meeting: Meeting, val chunk: Chunk) : Work
        data class Summarize(val meeting: Meeting) : Work
        // For example "abc#3" for chunk 3, or "abc#minutes", so chunk and minutes counts never
        // collide.
        val key: String
            get() = when (this) {
                is Transcribe -> "${meeting.id}#${chunk.index}"
                is Summarize -> meeting.id + "#minutes"
            }
    }
}
