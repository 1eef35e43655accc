package com.c520.meetingnotes

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 一場會議；Store 把它整串存成 meeting.json。 */
data class Meeting(
    val id: String,
    /** epoch ms */
    val startedAt: Long,
    /** epoch ms，0 = 還在錄（或還在匯入）。 */
    val endedAt: Long = 0,
    val chunks: List<Chunk> = emptyList(),
    val minutes: Minutes? = null,
    /** none / pending / done / failed */
    val minutesStatus: String = "none",
    val minutesError: String = "",
    val audioDeleted: Boolean = false,
    /** 匯入的檔名；錄音的是空字串。 */
    val importedFrom: String = "",
    /** 用哪個範本整理；空字串 = 預設範本。 */
    val templateName: String = "",
) {
    val isRecording: Boolean get() = endedAt == 0L

    /** 各段長度加總（暫停的時間不算）。 */
    val durationMs: Long get() = chunks.sumOf { it.durationMs }

    val pendingChunks: Int get() = chunks.count { it.status == "pending" }

    val failedChunks: Int get() = chunks.count { it.status == "failed" }

    /** 還在錄、還有段落沒轉完，或會議記錄整理中。 */
    val processing: Boolean get() = isRecording || pendingChunks > 0 || minutesStatus == "pending"

    /** 會議記錄的標題；還沒有時用匯入的檔名，或開始時間。 */
    val title: String
        get() = minutes?.title?.takeIf { it.isNotBlank() }
            ?: importedFrom.substringBeforeLast('.').ifBlank {
                SimpleDateFormat("M/d HH:mm 的會議", Locale.TAIWAN).format(Date(startedAt))
            }

    /** 給 AI 整理用的逐字稿：一段一行，前面是時間。 */
    fun transcriptForPrompt(): String =
        transcriptLines(this).joinToString("\n") { (time, text) -> "[$time] $text" }
}
