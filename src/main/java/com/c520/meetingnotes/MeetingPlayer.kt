package com.c520.meetingnotes

import android.app.Activity
import android.media.MediaPlayer
import java.io.File

/**
 * 依序播放一場會議的 chunk 檔。位置都是會議時間軸（不含暫停）上的 ms。
 * 只在主執行緒呼叫；MediaPlayer 在這裡建立，回呼也就回到主執行緒。
 */
class MeetingPlayer(private val activity: Activity, private val onState: () -> Unit) {
    private var id: String? = null
    private var chunks: List<Chunk> = emptyList()
    private var mp: MediaPlayer? = null
    /** 正在播的是 chunks 的第幾個。 */
    private var cur = -1
    /** 沒在播時記住的位置。 */
    private var pos = 0L

    var playing = false
        private set
    val positionMs: Long get() = if (playing) chunks[cur].startMs + (mp?.currentPosition ?: 0) else pos
    val totalMs: Long get() = chunks.lastOrNull()?.let { it.startMs + it.durationMs } ?: 0
    val currentIndex: Int? get() = chunks.getOrNull(if (playing) cur else at(pos))?.index

    /** 同一場會議再載入時保留播放狀態（頁面每次重畫都會呼叫）。 */
    fun load(m: Meeting): Boolean {
        if (m.id != id) {
            release()
            id = m.id
        }
        // 每次都重讀：轉文字時 chunk 會從 .wav 換成 .m4a。
        val d = Store.dir(m.id)
        chunks = m.chunks.filter { File(d, it.file).exists() }.sortedBy { it.startMs }
        return chunks.isNotEmpty()
    }

    fun toggle() = if (playing) pause() else play(pos)

    fun seek(ms: Long) {
        if (playing) return play(ms)
        pos = ms.coerceIn(0, totalMs)
        onState()
    }

    fun play(fromMs: Long) {
        val i = at(fromMs)
        if (i < 0) return stop()
        open(i, fromMs - chunks[i].startMs)
    }

    fun pause() {
        if (!playing) return
        pos = positionMs
        mp?.pause()
        playing = false
        onState()
    }

    fun release() {
        if (id == null && mp == null) return
        mp?.release()
        mp = null
        id = null
        chunks = emptyList()
        playing = false
        pos = 0
        onState()
    }

    // 含 ms 的那段；落在缺檔的空隙時取下一段，過了結尾是 -1。
    private fun at(ms: Long) = chunks.indexOfFirst { ms < it.startMs + it.durationMs }

    private fun open(i: Int, offset: Long) {
        val p = mp ?: MediaPlayer().also {
            it.setOnCompletionListener { if (cur + 1 < chunks.size) open(cur + 1, 0) else stop() }
            it.setOnErrorListener { _, _, _ -> stop(); true }
            mp = it
        }
        try {
            p.reset()
            p.setDataSource(File(Store.dir(id!!), chunks[i].file).path)
            p.prepare()
            if (offset > 0) p.seekTo(offset.toInt())
            p.start()
        } catch (e: Exception) {
            // 壞檔或讀不到：停下來，不當掉。
            return stop()
        }
        cur = i
        playing = true
        onState()
    }

    private fun stop() {
        mp?.reset()
        playing = false
        pos = 0
        onState()
    }
}
