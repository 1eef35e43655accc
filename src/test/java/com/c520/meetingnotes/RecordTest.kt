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
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE_SCREEN)
class RecordTest {
    private val ai = AiServer(AI_KEY).start()
    private val screen = Screen(start())

    init { screen.keys() }

    @After
    fun stop() = ai.stop()

    /** [seconds] of a 440 Hz tone at 16 kHz, silent from [quietFrom] to [quietTo]. */
    private fun tone(seconds: Double, quietFrom: Double = seconds, quietTo: Double = seconds) =
        ShortArray((seconds * Wav.SAMPLE_RATE).toInt()) { i ->
            if (i / 16000.0 in quietFrom..quietTo) 0 else (8000 * sin(2 * PI * 440 * i / Wav.SAMPLE_RATE)).toInt().toShort()
        }

    private val status get() = RecorderService.status

    /** 結束後等服務收尾：轉完、整理完，通知收掉。 */
    private fun stopAndWait() {
        screen.tap("結束")
        screen.until(30_000) { status == RecorderService.Status() }
        screen.idle()
    }

    @Test
    fun recordingIsCutAtPausesAndTheLimitTranscribedAndSummedUp() {
        Microphone.hear(tone(160.0, 62.0, 63.0), speed = 20.0)
        screen.tap("開始錄音")
        screen.idle()
        // 計時與音量條跟著動
        screen.has("錄音中")
        screen.until { screen.activity.liveTimer!!.text.toString() > "00:05" && screen.activity.liveLevel!!.scaleX > 0.5f }
        // 第一段在 1 分鐘後的停頓切開，轉好就出現在即時逐字稿
        screen.until(20_000) { screen.text().contains("即時逐字稿\n00:00\n錄音長 62.") }
        screen.until(20_000) { status.elapsedMs > 160_000 }
        stopAndWait()
        val m = Store.all().single()
        assertEquals(listOf(0L, 62_300L, 152_300L), m.chunks.map { it.startMs })
        assertEquals(listOf(62_300L, 90_000L), m.chunks.take(2).map { it.durationMs })
        assertTrue(m.chunks.all { it.status == "done" && it.text.startsWith("錄音長") })
        assertEquals("done", m.minutesStatus)
        assertTrue(m.minutes!!.title.startsWith("錄音長 62.3 秒"))
        screen.has("歷史紀錄\n${m.minutes!!.title}\n完成")
    }

    @Test
    fun pauseFromTheNotificationLeavesAGapThatChunkTimesSkip() {
        Microphone.hear(tone(60.0), speed = 10.0)
        screen.tap("開始錄音")
        screen.until { status.elapsedMs >= 5_000 }
        screen.act("暫停")
        screen.until { status.paused }
        screen.idle()
        screen.has("已暫停")
        screen.pass(2_000)   // 暫停時說的 20 秒沒錄到
        screen.act("繼續")
        screen.until { !status.paused && status.elapsedMs >= 10_000 }
        screen.act("結束")
        screen.until(30_000) { status == RecorderService.Status() }
        val (a, b) = Store.all().single().chunks
        assertEquals(a.durationMs, b.startMs)
        assertTrue("${a.durationMs} ${b.durationMs}", a.durationMs + b.durationMs in 10_000L..12_000L)
    }

    @Test
    fun anEmptyRecordingLeavesNoMeeting() {
        Microphone.hear(ShortArray(0))
        screen.tap("開始錄音")
        screen.idle()
        stopAndWait()
        assertTrue(Store.all().isEmpty())
    }

    @Test
    fun refusedMicrophoneLeadsToTheSettingsAndNoMeeting() {
        screen.allow = false
        screen.tap("開始錄音")
        screen.idle()
        screen.has("需要麥克風權限")
        screen.tap("開啟設定")
        assertEquals(listOf("（開啟：android.settings.APPLICATION_DETAILS_SETTINGS package:com.c520.meetingnotes）"), screen.opened())
        assertTrue(Store.all().isEmpty())
        assertEquals(RecorderService.Status(), status)
    }

    @Test
    fun aRecordingCutOffIsRecoveredAtTheNextStart() {
        val id = Store.createMeeting().id
        val first = Store.newChunkFile(id).apply { writeBytes(toneWav(3.0)) }
        Store.addChunk(id, first, 0, 3000)
        // 寫到一半當掉：檔頭還是 0，後面跟著 2 秒；再一塊不到 1 秒的丟掉
        Store.newChunkFile(id).writeBytes(Wav.header(0) + toneWav(2.0).drop(Wav.HEADER_SIZE))
        Store.newChunkFile(id).writeBytes(toneWav(0.5))
        Screen(start()).until(20_000) { Store.get(id)!!.minutesStatus == "done" }
        val m = Store.get(id)!!
        assertEquals(listOf(0L to 3000L, 3000L to 2000L), m.chunks.map { it.startMs to it.durationMs })
        assertEquals(listOf("chunk_000.m4a", "chunk_001.m4a"), File(Store.dir(id).path).list()!!.filter { it.startsWith("chunk") }.sorted())
        assertTrue(m.endedAt > 0 && m.chunks.all { it.status == "done" })
    }
}
