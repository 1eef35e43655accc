/*
 * Holds the segmenting thresholds and a writer that streams 16-bit PCM frames into one WAV file
 * and decides when the next segment should start. The header is written with zero length at
 * construction and patched in close, so close must run before the file is used. Each write feeds a
 * running-average loudness check, and the quiet-frame streak together with the elapsed length
 * drives shouldCut.
 */
package com.c520.meetingnotes

import java.io.File
import java.io.FileOutputStream

/**
 * 錄音切段用的常數。
 */

const val FRAME_SAMPLES = 1600          // 每個音框的取樣數
const val CHUNK_TARGET_MS = 60_000L     // ~1 分鐘
const val CHUNK_MAX_MS = 90_000L        // 硬上限：持續說話就硬拆
const val MIN_CHUNK_MS = 1_000L         // 最短段長
const val QUIET_FRAMES_TO_CUT = 3       // 連續 3 個安靜音框 → 找到停頓

// 把音框串流寫入一個 WAV，並依靜頓或長度判斷該不該切段
class ChunkWriter(val file: File, val startMs: Long) {
    private val out = FileOutputStream(file)
    private var dataBytes = 0L
    private var frames = 0
    private var rmsSum = 0.0
    private var quietFrames = 0   // 連續低於平均音量 0.4 倍的音框數

    init { out.write(Wav.header(0)) }

    val durationMs get() = Wav.durationMs(dataBytes)

    fun write(frame: ShortArray, n: Int, buf: ByteArray): Double {
        var s = 0.0
        for (i in 0 until n) {
            val v = frame[i].toInt()
            // Samples are stored little-endian, two bytes each, so buf must hold at least n*2
            // bytes.
            buf[i * 2] = (v and 0xff).toByte()
            buf[i * 2 + 1] = ((v shr 8) and 0xff).toByte()
            s += v.toDouble() * v
        }
        out.write(buf, 0, n * 2)
        dataBytes += (n * 2)

        val rms = Math.sqrt(s / n)
        frames += 1
        rmsSum += rms
        val avg = rmsSum / frames
        // The average already includes this frame. For example, with an average of 1000, an rms of
        // 350 counts as quiet because it is under 400, and any louder frame resets the streak.
        quietFrames = if (rms < avg * 0.4) quietFrames + 1 else 0
        return rms
    }

    // 該不該在這裡切段
    fun shouldCut(): Boolean =
        (durationMs >= CHUNK_MAX_MS) ||
        (durationMs >= CHUNK_TARGET_MS && quietFrames >= QUIET_FRAMES_TO_CUT)

    fun close(): Long {
        out.close()
        return Wav.fixHeader(file)
    }
}
