/*
 * Runs audio import end to end against AiServer. WAV files built by wav are picked or shared,
 * ImportService cuts them at a pause into 16 kHz mono chunks, and transcription and minutes
 * follow. Other tests cover a start time taken from the file name, a second share refused while
 * one runs, chunk names under a Persian locale, cancelling, and unreadable or silent files. One
 * test checks AudioCodec.Resampler on raw samples. Each test gets a fresh server, screen and temp
 * directory with keys set, and stop removes them afterwards.
 */
package com.c520.meetingnotes

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE_SCREEN)
class ImportTest {
    private val ai = AiServer(AI_KEY).start()
    private val screen = Screen(start())
    private val dir = Files.createTempDirectory("import").toFile()

    init { screen.keys() }

    @After
    fun stop() { ai.stop(); dir.deleteRecursively() }

    /** A 16-bit WAV of [seconds] at [rate] with [channels]: a 440 Hz tone, silent from [quietFrom] to [quietTo]. */
    private fun wav(name: String, seconds: Double, rate: Int = 16000, channels: Int = 1, quietFrom: Double = seconds, quietTo: Double = seconds): File {
        // n counts frames of channels 16-bit samples each, so the data is n × channels × 2 bytes
        // after a 44-byte header.
        val n = (seconds * rate).toInt()
        val b = ByteBuffer.allocate(44 + n * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        // PCM header: RIFF size is 36 plus the data size, then a 16-byte fmt chunk with format 1,
        // byte rate rate × channels × 2, block align channels × 2 and 16 bits, then the data size.
        b.put("RIFF".toByteArray()).putInt(36 + n * channels * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
            .putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(n * channels * 2)
        for (i in 0 until n) {
            // The defaults set the quiet range to seconds itself, which no sample time i / rate
            // reaches, so the whole file is tone.
            val v = if (i.toDouble() / rate in quietFrom..quietTo) 0 else (8000 * sin(2 * PI * 440 * i / rate)).toInt()
            repeat(channels) { b.putShort(v.toShort()) }
        }
        return File(dir, name).apply { writeBytes(b.array()) }
    }

    private val status get() = ImportService.status

    @Test
    fun aStereo44kWavImportsAs16kMonoChunksTranscribedAndSummedUp() {
        val f = wav("週會.wav", 75.0, 44100, 2, 62.0, 63.0).apply { setLastModified(1_765_000_075_000) }
        screen.tap("匯入錄音檔")
        screen.pick(f)
        screen.until(20_000) { Store.all().singleOrNull()?.minutesStatus == "done" }
        val m = Store.all().single()
        // 在 1 分鐘後的停頓切段，16 kHz 單聲道，總長不變；開始時間是檔案時間減去長度
        assertEquals(listOf(0L to 62_300L, 62_300L to 12_700L), m.chunks.map { it.startMs to it.durationMs })
        // 32 bytes per millisecond equals 16,000 two-byte samples per second.
        assertEquals(listOf(62_300 * 32L, 12_700 * 32L), m.chunks.map { File(Store.dir(m.id), it.file).length() })
        // 1_765_000_075_000 minus the 75,000 ms length gives 1_765_000_000_000.
        assertEquals(1_765_000_000_000, m.startedAt)
        assertEquals("週會.wav", m.importedFrom)
        assertTrue(m.chunks.all { it.status == "done" && it.file.endsWith(".m4a") })
        assertTrue(m.minutes!!.title, m.minutes!!.title.startsWith("錄音長 62.3 秒，聽到 1 段聲音"))
        screen.until { !status.running }
    }

    @Test
    fun aSharedFileTakesTheDateInItsNameAndASecondShareWaits() {
        // A 300 s file at 2000 Hz; the chunk durations summed below must still come to 300,000 ms.
        screen.share(wav("錄音 2025-11-18 17-30-00.wav", 300.0, 2000))
        screen.idle()
        screen.share(wav("另一場.wav", 5.0))
        screen.idle()
        screen.has("已有匯入在進行中", "等目前這個檔案匯入完再試。")
        screen.until(20_000) { !status.running }
        val m = Store.all().single()
        assertEquals(java.time.LocalDateTime.of(2025, 11, 18, 17, 30, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli(), m.startedAt)
        assertEquals(300_000L, m.chunks.sumOf { it.durationMs })
    }

    @Test
    fun aPhoneInPersianNamesItsChunksSoEachIsKept() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("fa"))
        try {
            screen.share(wav("週會.wav", 75.0, quietFrom = 62.0, quietTo = 63.0))
            screen.idle()
            screen.until(20_000) { !status.running }
        } finally { Locale.setDefault(locale) }
        // Two distinct ASCII-digit names show that numbering ignores the Persian default and that
        // neither chunk overwrites the other.
        assertEquals(listOf("chunk_000.m4a", "chunk_001.m4a"), Store.all().single().chunks.map { it.file })
    }

    @Test
    fun cancelAsksThenDeletesTheMeeting() {
        screen.tap("匯入錄音檔")
        screen.pick(wav("長會議.wav", 600.0, 44100, 2))
        screen.until { status.progress > 0.05f }
        // Waits for the running banner to show the file name and a progress figure that begins
        // with a nonzero digit.
        screen.until { screen.text().contains(Regex("匯入中\\n\\[取消]\\n長會議.wav\\n讀取、切段與壓縮 [1-9]")) }
        screen.tap("取消")
        screen.tap("取消匯入")
        screen.until { !status.running }
        assertTrue(Store.all().isEmpty())
        assertEquals(ImportService.Status(), status)
    }

    @Test
    fun anUnreadableOrSilentFileGivesItsMessageUntilCleared() {
        // A text file named as WAV and a half-second tone each give their own error, which stays
        // until dismissed and leaves no meeting behind.
        mapOf(File(dir, "筆記.wav").apply { writeText("不是音檔") } to "無法讀取這個檔案（格式不支援或檔案已損壞）",
            wav("太短.wav", 0.5) to "這個檔案沒有讀到聲音").forEach { (f, error) ->
            screen.tap("匯入錄音檔")
            screen.pick(f)
            screen.until { !status.running }
            screen.idle()
            screen.has(error)
            screen.tap("知道了")
            screen.idle()
            assertTrue(!screen.text().contains(error) && Store.all().isEmpty())
        }
    }

    /** Zero crossings a second and RMS of 16 kHz samples. */
    private fun measure(s: ShortArray) = (1 until s.size).count { (s[it - 1] < 0) != (s[it] < 0) } / 2.0 * 16000 / s.size to
        Math.sqrt(s.sumOf { it.toDouble() * it } / s.size)

    @Test
    fun resamplerKeepsAToneAndFoldsNoneAbove8k() {
        // Feeds one second of a sine with amplitude 10,000, with each frame copied to every
        // channel, into a Resampler whose callback collects n samples per call; flip readies the
        // buffer for reading, and flush drains the rest.
        fun resample(hz: Double, rate: Int, channels: Int): ShortArray {
            val out = ArrayList<Short>()
            val b = ByteBuffer.allocate(rate * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until rate) repeat(channels) { b.putShort((10000 * sin(2 * PI * hz * i / rate)).toInt().toShort()) }
            AudioCodec.Resampler { f, n -> for (i in 0 until n) out.add(f[i]) }.apply {
                push(b.flip() as ByteBuffer, rate, channels, android.media.AudioFormat.ENCODING_PCM_16BIT)
                flush()
            }
            return out.toShortArray()
        }
        // Samples 1000 to 15000 skip both ends: over 14,000 samples a 1 kHz tone has 875 cycles
        // and 1750 crossings, and 1750 / 2 × 16000 / 14000 gives 1000; a sine of amplitude 10,000
        // has an RMS near 7071.
        val (hz, rms) = measure(resample(1000.0, 44100, 2).copyOfRange(1000, 15000))
        assertEquals(1000.0, hz, 5.0)
        assertEquals(10000 / Math.sqrt(2.0), rms, 100.0)
        assertEquals(16000, resample(1000.0, 48000, 1).size)
        // 12 kHz 超過 16 kHz 能表示的 8 kHz，不能摺成 4 kHz 的聲音
        assertTrue(measure(resample(12000.0, 48000, 1).copyOfRange(1000, 15000)).second < 100)
    }
}
