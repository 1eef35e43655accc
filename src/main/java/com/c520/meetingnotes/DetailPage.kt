/*
 * Builds the meeting detail screen as extension functions on MainActivity. detailPage lays out the
 * header actions, an optional playback bar, a two-tab switch, either the minutes or the
 * transcript, and a tail of maintenance buttons. One chunkRows map links playback to the
 * transcript: detailPage creates it, playerBar stores it in playerViews, and transcriptSection
 * fills it with clickable row views keyed by chunk index. Switching tabs calls go with a new
 * Detail page, so the whole view is rebuilt. Editing, the edit shortcut in the export dialog and
 * the edit button all depend on canEdit.
 */
package com.c520.meetingnotes

import android.app.Dialog
import android.content.res.ColorStateList
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 會議詳情：會議記錄 / 逐字稿兩個分頁，能播放時上方有播放條。 */
fun MainActivity.detailPage(m: Meeting, tab: Int): View {
    val col = ui.column()
    col.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(32))

    val back = ui.button("‹ 返回", Ui.Kind.LINK) { go(MainActivity.Page.Home) }
    val spacer = View(this).apply { layoutParams = ui.weight().apply { height = 0 } }
    val exportButton = ui.button("匯出", Ui.Kind.LINK) { exportDialog(m) }
    // The edit button appears only when canEdit holds, meaning minutes exist and nothing is
    // processing; export is always offered.
    val actions = if (canEdit(m)) {
        ui.row(back, spacer, ui.button("編輯", Ui.Kind.LINK) { editMinutes(m.id) }, exportButton)
    } else {
        ui.row(back, spacer, exportButton)
    }
    col.addView(actions)
    col.addView(ui.headline(m.title), ui.lp(8))
    col.addView(ui.caption(meetingMeta(m)), ui.lp(4))
    if (m.importedFrom.isNotBlank()) {
        col.addView(ui.oneLine(ui.caption("來源：${m.importedFrom}")), ui.lp(2))
    }

    // Because && short-circuits, player.load is called only for a finished meeting whose audio
    // still exists.
    val processed = !m.isRecording && !m.audioDeleted
    val canPlay = processed && player.load(m)
    // The map stays empty on the minutes tab; only transcriptSection adds to it, and only when
    // playback is possible.
    val chunkRows = mutableMapOf<Int, View>()
    if (canPlay) col.addView(playerBar(chunkRows), ui.lp(16))

    // Picking a tab does not swap content in place; it navigates to a fresh Detail page with the
    // chosen index.
    val tabs = ui.segmented(listOf("會議記錄", "逐字稿"), tab) {
        go(MainActivity.Page.Detail(m.id, it))
    }
    col.addView(tabs, LinearLayout.LayoutParams(-2, -2).also { it.topMargin = ui.dp(16) })

    // takeIf turns the map into null when nothing can play, so transcript lines are not made
    // clickable.
    if (tab == 0) minutesSection(col, m) else transcriptSection(col, m, chunkRows.takeIf { canPlay })

    val tail = ui.column()
    tail.setPadding(0, ui.dp(32), 0, 0)
    // 尾部按鈕：第一個不墊，之後每個上方墊 12
    fun add(v: View) = tail.addView(v, ui.lp(if (tail.childCount == 0) 0 else 12))
    if (!m.processing && m.minutes != null) add(ui.button("重新產生會議記錄") { regenerate(m) })
    if (m.failedChunks > 0 && !m.audioDeleted) {
        add(ui.button("重試轉文字失敗的 ${m.failedChunks} 段") { Pipeline.retryFailedChunks(this, m.id) })
    }
    // When audioDeleted is set, Store is not asked for a size; 0 then hides the delete-audio
    // button.
    val audioSize = if (m.audioDeleted) 0L else Store.audioBytes(m.id)
    if (!m.processing && audioSize > 0) {
        add(ui.button("刪除錄音檔、保留文字（${sizeText(audioSize)}）") {
            ui.confirm(
                "刪除錄音檔？",
                "逐字稿和會議記錄會留著，但之後就不能播放，也不能重新轉文字。",
                "刪除錄音檔", true,
            ) {
                player.release()
                Store.deleteAudio(m.id)
            }
        })
    }
    // Deleting the whole meeting is offered only after recording ends. After deletion the page
    // returns Home, because this meeting no longer exists.
    if (!m.isRecording) {
        add(ui.button("刪除這場會議", Ui.Kind.DANGER) {
            ui.confirm("刪除這場會議？", "錄音、逐字稿、會議記錄都會一起刪掉，無法復原。", "刪除", true) {
                player.release()
                Store.delete(m.id)
                go(MainActivity.Page.Home)
            }
        })
    }
    col.addView(tail, ui.lp())
    return col
}

/** 播放條：播放鍵、時間、進度條。播放 UI 綁 MainActivity 的 playerViews。 */
private fun MainActivity.playerBar(chunkRows: MutableMap<Int, View>): View {
    // The label and time text reflect player state only at build time; later updates depend on the
    // views saved in playerViews.
    val play = ui.button(if (player.playing) "暫停" else "播放", Ui.Kind.PRIMARY) { player.toggle() }
    val time = ui.caption("${clock(player.positionMs)} / ${clock(player.totalMs)}")
    // The seek bar works in whole seconds. For example, totalMs 95_500 gives max 95, and dragging
    // to 40 seeks to 40_000 ms, so sub-second positions are lost.
    val seek = ui.seekBar(
        (player.totalMs / 1000).toInt(),
        (player.positionMs / 1000).toInt(),
    ) { sec -> player.seek(sec * 1000L) }
    // This is the same map instance that transcriptSection fills later in detailPage.
    playerViews = MainActivity.PlayerViews(play, time, seek, chunkRows)
    return ui.card(
        null,
        ui.row(play, time),
        seek.also { it.layoutParams = ui.lp(8) },
    )
}

/**
 * Minutes can be edited only when they exist and the meeting is not processing.
 */
private fun canEdit(m: Meeting) = m.minutes != null && !m.processing

/** 開編輯頁；還沒有會議記錄或處理中時不開。 */
private fun MainActivity.editMinutes(id: String) {
    // The meeting is reloaded from Store by id instead of using the object captured when the page
    // was built, so a deleted meeting or newly started processing is caught.
    val m = Store.get(id)
    val minutes = m?.minutes
    if (m == null || minutes == null || !canEdit(m)) return
    go(MainActivity.Page.MinutesEdit(id, minutes))
}

private fun MainActivity.regenerate(m: Meeting) {
    val stored = m.minutes
    // 編輯過就要講清楚會被蓋掉
    if ((stored?.editedAt ?: 0L) > 0L) {
        ui.confirm(
            "重新產生會議記錄？",
            "你手動改過的內容會被新產生的會議記錄取代，無法復原。",
            "重新產生", true,
        ) { regenerateWithTemplate(m) }
        return
    }
    regenerateWithTemplate(m)
}

private fun MainActivity.regenerateWithTemplate(m: Meeting) {
    val templates = Settings(this).templates
    // With one template, no picker is shown. With none, firstOrNull yields a null template name.
    if (templates.size <= 1) {
        Pipeline.regenerateMinutes(this, m.id, templates.firstOrNull()?.name)
        return
    }
    ui.choose("用哪個範本重新產生？", templates.map { it.name }) {
        Pipeline.regenerateMinutes(this, m.id, templates[it].name)
    }
}

private fun MainActivity.exportDialog(m: Meeting) {
    val formats = Export.Format.entries
    var picked = formats[0]
    // picked starts at formats[0] to match the initially selected index 0, and the segment
    // callback updates it.
    val seg = ui.segmented(formats.map { it.label }, 0) { picked = formats[it] }
        .also { it.layoutParams = LinearLayout.LayoutParams(-2, -2).also { lp -> lp.topMargin = ui.dp(12) } }

    val hasMinutes = m.minutes != null
    // Without minutes, the checkbox is forced on and disabled, because the export then consists of
    // the transcript alone.
    val transcript = ui.checkbox("附上逐字稿", !hasMinutes)
        .also {
            it.layoutParams = ui.lp(8)
            it.isEnabled = hasMinutes  // 沒有會議記錄時匯出的就是逐字稿
        }
    val editable = canEdit(m)
    val hint = ui.bodySm(
        when {
            !hasMinutes -> "還沒有會議記錄，會匯出逐字稿。"
            editable -> "Word 可以再編輯，PDF 適合直接傳，純文字會直接貼上內容。要先修正會議記錄，按「編輯內容」。"
            else -> "Word 可以再編輯，PDF 適合直接傳，純文字會直接貼上內容。"
        }
    ).also { it.layoutParams = ui.lp(4) }
    // lateinit lets the button lambdas refer to the dialog before it exists. d is assigned just
    // below, before any click can run.
    lateinit var d: Dialog
    val actions = ui.row(
        ui.button("存到手機…") {
            d.dismiss()
            export(m, picked, transcript.isChecked, false)
        }.apply { layoutParams = ui.weight() },
        ui.button("分享…", Ui.Kind.PRIMARY) {
            d.dismiss()
            export(m, picked, transcript.isChecked, true)
        }.apply { layoutParams = ui.weight() },
    ).also {
        it.layoutParams = ui.lp(16)
    }
    // The extra "編輯內容" button is passed only when editable. Its callback closes the dialog and
    // then goes through editMinutes, which re-checks the stored meeting.
    d = ui.dialog(
        "匯出",
        listOf(seg, transcript, hint, actions),
        if (editable) "編輯內容" else null,
    ) { dlg ->
        dlg.dismiss()
        editMinutes(m.id)
    }
}

// --- 會議記錄 ---

/** 會議記錄分頁：依錄音、轉文字、整理的進度顯示狀態，整理好就顯示各段內容。 */
private fun MainActivity.minutesSection(col: LinearLayout, m: Meeting) {
    val minutes = m.minutes
    // Branch order matters. Recording wins over everything, then pending chunks, then the status
    // strings, so existing minutes are hidden while minutesStatus is "pending" or "failed".
    when {
        m.isRecording -> col.addView(
            ui.bodySm(
                if (m.importedFrom.isNotBlank()) "匯入中，完成後會自動轉文字、整理。"
                else "會議還在錄，結束後會自動整理。"
            ), ui.lp(16),
        )

        m.pendingChunks > 0 -> col.addView(
            ui.bodySm("還有 ${m.pendingChunks} 段在轉文字，轉完會自動整理。"), ui.lp(16),
        )

        m.minutesStatus == "pending" -> {
            val bar = ProgressBar(this, null, android.R.attr.progressBarStyleSmall)
                .also { it.indeterminateTintList = ColorStateList.valueOf(ui.col(R.color.primary)) }
            col.addView(ui.row(bar, ui.body("AI 整理中…", R.color.ink_muted)), ui.lp(24))
        }

        m.minutesStatus == "failed" -> col.addView(
            ui.card(
                null,
                ui.title("會議記錄沒有產生成功"),
                ui.bodySm(m.minutesError, R.color.danger).also { it.layoutParams = ui.lp(8) },
                ui.button("重試") { Pipeline.regenerateMinutes(this, m.id) }
                    .also { it.layoutParams = LinearLayout.LayoutParams(-2, -2).also { lp -> lp.topMargin = ui.dp(12) } },
            ), ui.lp(24),
        )

        minutes != null -> {
            for (s in minutes.sections) sectionView(col, s)
            // 來源標記與時間：編輯過就用編輯時間
            val at = if (minutes.editedAt > 0) minutes.editedAt else minutes.generatedAt
            // Taiwan-locale month/day with 24-hour time; a March 5 afternoon timestamp shows as
            // 3/5 14:30.
            val stamp = SimpleDateFormat("M/d HH:mm", Locale.TAIWAN).format(Date(at))
            col.addView(ui.caption("${minutesSource(minutes)} · $stamp"), ui.lp(24))
        }

        else -> col.addView(ui.bodySm("還沒有會議記錄。"), ui.lp(16))
    }
}

private fun MainActivity.sectionView(col: LinearLayout, s: MinuteSection) {
    col.addView(ui.section(s.name))
    // An empty section shows a placeholder under its heading and skips the type-specific
    // rendering.
    if (s.isEmpty) {
        col.addView(ui.bodySm("沒有"))
        return
    }
    when (s.type) {
        SectionType.TEXT -> col.addView(ui.body(s.text))

        SectionType.LIST -> s.items.forEachIndexed { i, item ->
            col.addView(bullet("${i + 1}.", item), ui.lp())
        }

        // For columns [Task, Owner, Due] and row [Draft, "", Fri], the card is titled Draft and
        // shows only "Due：Fri", because blank cells are dropped. Row cells beyond the column count
        // are ignored.
        SectionType.TABLE -> {
            // 第一欄當卡的標題，其餘欄當 key 值行。
            for (row in s.rows) {
                val title = ui.body(row.firstOrNull().orEmpty().ifBlank { "（未填）" })
                val kv = (1 until s.columns.size).mapNotNull { c ->
                    row.getOrNull(c)?.takeIf { it.isNotBlank() }?.let { v ->
                        ui.bodySm("${s.columns[c]}：$v", R.color.ink_muted).also { it.layoutParams = ui.lp(4) }
                    }
                }
                col.addView(ui.card(null, title, *kv.toTypedArray()), ui.lp(8))
            }
        }

        // Each row becomes a card numbered from 1. Cell 0 is the title, and cell 1, trimmed, is an
        // optional body that is omitted when empty.
        SectionType.TOPICS -> s.rows.forEachIndexed { i, row ->
            col.addView(
                ui.card(
                    null,
                    *listOfNotNull(
                        ui.title("${i + 1}. ${row.getOrNull(0).orEmpty().ifBlank { "（未填）" }}"),
                        row.getOrNull(1).orEmpty().trim().takeIf { it.isNotEmpty() }
                            ?.let { ui.body(it).also { tv -> tv.layoutParams = ui.lp(8) } },
                    ).toTypedArray(),
                ), ui.lp(8),
            )
        }

        // Only the first row is read. With no rows, every value is blank, so nothing is added
        // below the heading.
        SectionType.FIELDS -> {
            val row = s.rows.firstOrNull().orEmpty()
            s.columns.forEachIndexed { i, name ->
                val v = row.getOrNull(i).orEmpty()
                if (v.isBlank()) return@forEachIndexed
                col.addView(fieldRow(name, v), ui.lp())
            }
        }
    }
}

/** 一個欄位：左邊名稱、右邊內容，給短欄位用的。 */
private fun MainActivity.fieldRow(name: String, value: String) =
    LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, ui.dp(4), 0, ui.dp(4))
        addView(ui.bodySm(name).also {
            it.setPadding(0, ui.dp(2), ui.dp(12), 0)
            // The minimum width keeps short field names lined up so the values start in one
            // column.
            it.minWidth = ui.dp(88)
        }, LinearLayout.LayoutParams(-2, -2))
        addView(ui.body(value), ui.weight())
    }

// --- 逐字稿 ---

private fun MainActivity.transcriptSection(col: LinearLayout, m: Meeting, rows: MutableMap<Int, View>?) {
    // With no chunks, the empty message is shown and neither the hint nor the failure note is
    // added.
    if (m.chunks.isEmpty()) {
        col.addView(ui.bodySm("還沒有逐字稿。"), ui.lp(16))
        return
    }
    col.addView(ui.gap(8))
    if (rows != null) {
        col.addView(ui.caption("點任一段，就從那裡開始播放。"), ui.lp(4))
    }
    for (c in m.chunks) {
        val line = chunkLine(c)
        // Lines get padding, a row background and a click-to-play handler only when playback is
        // available. The line is registered by chunk index, so a repeated index replaces the
        // earlier view.
        if (rows != null) {
            line.setPadding(ui.dp(8), line.paddingTop, ui.dp(8), line.paddingBottom)
            line.background = ui.rowBackground(false)
            line.isClickable = true
            line.isFocusable = true
            line.setOnClickListener { player.play(c.startMs) }
            rows[c.index] = line
        }
        col.addView(line, ui.lp())
    }
    // This note appears only once the audio is deleted; while audio remains, the tail's retry
    // button covers failed chunks instead.
    if (m.failedChunks > 0 && m.audioDeleted) {
        col.addView(
            ui.bodySm("有 ${m.failedChunks} 段沒轉成功，錄音檔已刪除，無法重試。"), ui.lp(8),
        )
    }
}

// --- 小零件 ---

private fun MainActivity.bullet(mark: String, text: String) =
    LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, ui.dp(4), 0, ui.dp(4))
        // A fixed 28dp mark column keeps item text aligned for numbers such as "9." and "10.".
        addView(ui.body(mark, R.color.ink_subtle), LinearLayout.LayoutParams(ui.dp(28), -2))
        addView(ui.body(text), ui.weight())
    }
