package com.c520.meetingnotes

import android.content.Context
import org.junit.Assert.assertTrue
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** A 16 kHz mono WAV as the recorder writes it: a tone of [hz] from [from] to [to] seconds, silence elsewhere. */
fun toneWav(seconds: Double, hz: Double = 440.0, level: Double = 0.3, from: Double = 0.0, to: Double = seconds): ByteArray {
    val n = (seconds * Wav.SAMPLE_RATE).toInt()
    val pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
    val sound = (from * Wav.SAMPLE_RATE).toInt() until (to * Wav.SAMPLE_RATE).toInt()
    for (i in 0 until n) pcm.putShort(if (i !in sound) 0 else (level * 32767 * sin(2 * PI * hz * i / Wav.SAMPLE_RATE)).toInt().toShort())
    return Wav.header(n * 2) + pcm.array()
}

/** A meeting that the recorder has just ended, handed to Pipeline: one chunk with a second of sound in it. */
fun recordedMeeting(context: Context): Meeting {
    val m = Store.createMeeting()
    val f = Store.newChunkFile(m.id).apply { writeBytes(toneWav(2.5, from = 1.0, to = 2.0)) }
    Store.addChunk(m.id, f, 0, 2500)
    Store.endMeeting(m.id)
    Pipeline.kick(context)
    return m
}

/** An ended meeting whose chunks are transcribed and whose minutes hold every section type. */
fun finishedMeeting(tableRows: Int = 2): Meeting {
    val m = Store.createMeeting(startedAt = 1_765_000_000_000)
    listOf("今天討論明年的預算。", "下週五前交出報告。").forEachIndexed { i, t ->
        val f = Store.newChunkFile(m.id).apply { writeBytes(toneWav(2.0)) }
        Store.addChunk(m.id, f, i * 2000L, 2000)
        Store.updateChunk(m.id, i) { it.copy(status = "done", text = t) }
    }
    val sections = listOf(
        MinuteSection("摘要", SectionType.TEXT, text = "討論明年預算與報告期限。"),
        MinuteSection("決議事項", SectionType.LIST, items = listOf("預算維持不變", "報告下週五交")),
        MinuteSection("討論事項", SectionType.TOPICS, listOf("主題", "內容"), rows = listOf(listOf("預算", "大致同意\n・人事費不變"))),
        MinuteSection("待辦事項", SectionType.TABLE, listOf("事項", "負責人", "期限"),
            rows = (1..tableRows).map { listOf("報告第 $it 份", "林主任", "12/$it") }),
        MinuteSection("會議資訊", SectionType.FIELDS, listOf("地點", "主席"), rows = listOf(listOf("三樓會議室", "王經理"))),
    )
    return Store.update(m.id) {
        it.copy(endedAt = it.startedAt + 4000, minutesStatus = "done",
            minutes = Minutes("預算會議", sections, "預設", Api.MODEL_HAIKU, it.startedAt + 5000))
    }!!
}

/** Fails unless the screen shows each of [texts]. */
fun Screen.has(vararg texts: String) = text().let { all -> texts.forEach { assertTrue(all, all.contains(it)) } }

/** Lets time pass until [done] holds, at most [ms]. */
fun Screen.until(ms: Long = 10_000, done: () -> Boolean) {
    var left = ms
    while (!done()) {
        check(left > 0) { "等不到：\n" + text() }
        pass(100)
        left -= 100
    }
}

/** Keys of the default providers (Cloudflare for speech, Claude for minutes) that the AI stand-in takes. */
fun Screen.keys() = Settings(activity).run {
    setKey(Provider.CLOUDFLARE, AI_KEY)
    cfAccountId = "0123456789abcdef0123456789abcdef"
    setKey(Provider.CLAUDE, AI_KEY)
}
