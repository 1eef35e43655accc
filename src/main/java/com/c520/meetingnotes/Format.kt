/*
 * Turns meeting, minutes and transcript data into display strings: model labels, rounded
 * durations, date lines, sizes in MB, source notes and clock times. transcriptLines keeps only
 * finished, non-empty chunks and stamps each one with clock.
 */
package com.c520.meetingnotes

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 模型代碼 → 畫面上的顯示名（空代碼顯示為「AI」）。 */
fun modelLabel(model: String): String = when (model) {
    "" -> "AI"
    Api.MODEL_SONNET -> "Claude Sonnet 5.5"
    Api.MODEL_HAIKU -> "Claude Haiku 5.5"
    else -> model
}

/** 將長度（毫秒）換成「N 分鐘／H 小時 M 分」。 */
fun durationText(ms: Long): String {
    // Rounds to the nearest minute: 89_999 ms gives 1, and 29_999 ms gives 0, which shows as under
    // a minute.
    val min = (ms + 30_000) / 60_000
    return when {
        min < 1 -> "不到 1 分鐘"
        min < 60 -> "$min 分鐘"
        else -> "${min / 60} 小時 ${min % 60} 分"
    }
}

/** 會議的時間與長度行（匯入的會標出）。 */
fun meetingMeta(m: Meeting): String {
    val date = SimpleDateFormat("yyyy/M/d HH:mm", Locale.TAIWAN).format(Date(m.startedAt))
    return "$date · ${durationText(m.durationMs)}" +
            if (m.importedFrom.isNotBlank()) " · 匯入" else ""
}

/** 檔案大小的顯示文字。 */
fun sizeText(bytes: Long): String =
    String.format(Locale.US, "%.1f\u00A0MB", bytes / 1_048_576.0)

/** 逐字稿的（時間，文字）行。 */
fun transcriptLines(m: Meeting): List<Pair<String, String>> =
    m.chunks.filter { it.status == "done" && it.text.isNotBlank() }
        .map { clock(it.startMs) to it.text }

/** 這份會議內容的來源說明。 */
fun minutesSource(mi: Minutes): String {
    // A blank template becomes null, and filterNotNull then drops it from the line.
    val tpl = mi.template.ifBlank { null }
    val parts = listOf(
        tpl?.let { "依「$it」範本" },
        "由 ${modelLabel(mi.model)} 整理",
        if (mi.editedAt > 0) "已人工修改" else null,
    )
    return parts.filterNotNull().joinToString(" · ")
}

/** 計時與播放的時間文字：「03:07」，一小時以上「1:02:03」。 */
fun clock(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    // For example, 3_723_000 ms is 3723 s and shows as 1:02:03, while negative times are clamped
    // to 00:00.
    return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    else String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
}
