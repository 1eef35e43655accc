/*
 * Builds the home screen as a fresh view tree from snapshots of the recorder status, import
 * status, stored meetings and settings. homePage stacks, in order: the header, a setup or blocked
 * notice, error messages, the recording panel, then either the import card or the import button,
 * the live transcript, and the history list. recordPanel picks one of three panel states, and
 * while recording it also stores its timer and level views in the activity's liveTimer and
 * liveLevel properties. chunkLine renders one transcript segment, and statusOf maps a meeting to a
 * badge label and color.
 */
package com.c520.meetingnotes

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

// 好會記首頁：錄音面板、匯入進度、即時逐字稿與歷史紀錄。

internal fun MainActivity.homePage(): View {
    // Status is read once here, so every view and button callback below reflects the state at
    // build time; a later change only shows after homePage is called again.
    val s = RecorderService.status
    val impStatus = ImportService.status
    val meetings = Store.all()
    // This is null when no meeting is being recorded, or when the store has no meeting for that
    // id.
    val live = s.meetingId?.let { Store.get(it) }
    val settings = Settings(this)

    return ui.column().apply {
        setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(32))

        addView(ui.row(ui.headline("好會記").apply { layoutParams = ui.weight() },
            ui.button("設定", Ui.Kind.LINK) { go(MainActivity.Page.Config) }))

        // 還沒設定金鑰時，提示去設定；否則顯示處理流程被擋住的原因。
        if (!settings.configured) {
            addView(ui.card(null,
                ui.title("還沒設定金鑰"),
                ui.bodySm("可以先錄。設定好之後，會自動補轉文字、整理會議記錄。").apply { layoutParams = ui.lp(4) },
                ui.button("去設定", Ui.Kind.PRIMARY) { go(MainActivity.Page.Config) }.apply {
                    layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.dp(12) }
                }), ui.lp(8))
        } else if (Pipeline.blocked.isNotBlank()) {
            // The blocked reason is shown only when keys are configured; otherwise the setup card
            // takes its place.
            addView(ui.bodySm(Pipeline.blocked, R.color.danger), ui.lp(8))
        }

        if (s.error.isNotBlank()) addView(ui.bodySm(s.error, R.color.danger), ui.lp(8))
        // takeIf turns a blank error into null, so no card is added.
        impStatus.error.takeIf { it.isNotBlank() }?.let { err ->
            // 匯入錯誤附「知道了」按鈕，可以手動清掉。
            addView(ui.card(null,
                ui.bodySm(err, R.color.danger),
                ui.button("知道了", Ui.Kind.LINK) { ImportService.clearError() }.apply {
                    layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.dp(4) }
                }), ui.lp(8))
        }

        addView(recordPanel(s), ui.lp(12))

        // While an import is running and transcribing, neither branch applies, so neither the
        // import card nor the import button appears.
        if (impStatus.running && !impStatus.transcribing) {
            // 讀取、切段與壓縮中：顯示匯入進度卡。
            addView(importCard(impStatus), ui.lp(12))
        } else if (!s.recording && !s.finishing && !impStatus.running) {
            // The import button is offered only when nothing is recording, finishing or importing.
            addView(ui.button("匯入錄音檔") { pickAudio() }, ui.lp(12))
            addView(ui.caption("也可以在錄音機或檔案 App 裡「分享」音檔到這裡。"), ui.lp(8))
        }

        // 目前錄音中的會議，逐段顯示逐字稿。
        live?.let {
            addView(ui.section("即時逐字稿"))
            if (it.chunks.isEmpty()) {
                addView(ui.bodySm("第一段大約 1 分鐘後出現。"))
            }
            it.chunks.forEach { chunk -> addView(chunkLine(chunk), ui.lp()) }
        }

        addView(ui.section("歷史紀錄"))
        // The meeting being recorded appears only in the live transcript section above. When
        // meetingId is null, no meeting id matches it, so every meeting is kept.
        val past = meetings.filter { it.id != s.meetingId }
        if (past.isEmpty()) {
            addView(ui.bodySm("還沒有會議，按上面的按鈕錄第一場。"))
        }
        past.forEach { m ->
            val (badge, color) = statusOf(m)
            addView(ui.card({ go(MainActivity.Page.Detail(m.id)) },
                ui.row(ui.oneLine(ui.title(m.title)).apply { layoutParams = ui.weight() }, ui.badge(badge, color)),
                ui.caption(meetingMeta(m)).apply { layoutParams = ui.lp(4) }), ui.lp(8))
        }
    }
}

/** 錄音控制面板：整理中、錄音中（計時、音量條、暫停／結束），或閒置時置中的錄音鈕。 */
private fun MainActivity.recordPanel(s: RecorderService.Status): View {
    val panel = ui.card(null)
    when {
        s.finishing -> panel.addView(ui.row(
            ProgressBar(this, null, android.R.attr.progressBarStyleSmall)
                .apply { indeterminateTintList = ColorStateList.valueOf(ui.col(R.color.primary)) },
            ui.body("整理會議記錄中…", R.color.ink_muted)))
        s.recording -> {
            // A paused recording dims both the dot and its label with the same color.
            val live = if (s.paused) R.color.ink_subtle else R.color.recording
            panel.addView(ui.row(
                ui.dot(live, 10),
                ui.bodySm(if (s.paused) "已暫停" else "錄音中", live)))
            // The timer starts from the formatted elapsed time and is kept on the activity.
            liveTimer = ui.timer(clock(s.elapsedMs)).also { panel.addView(it, ui.lp(12)) }
            // 音量條：依目前音量水平縮放，暫停時歸零。
            val level = View(this).apply {
                background = GradientDrawable().apply {
                    setColor(ui.col(R.color.primary)); cornerRadius = ui.dp(2).toFloat()
                }
                pivotX = 0f                          // 從左邊往右縮放
                // The level is used directly as the horizontal scale of a bar that fills the
                // track, so a level of 0.5 covers half the track width.
                scaleX = if (s.paused) 0f else s.level
            }
            liveLevel = level
            panel.addView(FrameLayout(this).apply {
                background = GradientDrawable().apply {
                    setColor(ui.col(R.color.surface_2)); cornerRadius = ui.dp(2).toFloat()
                }
                addView(level, FrameLayout.LayoutParams(-1, -1))
                // The bar only shows a value, so accessibility services skip it.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(-1, ui.dp(4)).apply { topMargin = ui.dp(12) })
            panel.addView(ui.row(
                ui.button(if (s.paused) "繼續" else "暫停") {
                    // The branch uses the paused value captured when the panel was built, not the
                    // current status.
                    if (s.paused) RecorderService.resume(this) else RecorderService.pause(this)
                }.apply { layoutParams = ui.weight() },
                ui.button("結束", Ui.Kind.PRIMARY) { RecorderService.stop(this) }.apply { layoutParams = ui.weight() },
            ), ui.lp(16))
            panel.addView(ui.caption("鎖螢幕或切到別的 App 都會繼續錄。"), ui.lp(12))
        }
        else -> {
            // 閒置：置中的大錄音鈕。
            panel.gravity = Gravity.CENTER_HORIZONTAL
            panel.addView(ui.recordButton { startRecording() },
                LinearLayout.LayoutParams(ui.dp(88), ui.dp(88)))
            panel.addView(ui.text("開始錄音", 15f).apply {
                gravity = Gravity.CENTER
            }, ui.lp(12))
            panel.addView(ui.caption("每段約 1 分鐘會自動轉成文字").apply {
                gravity = Gravity.CENTER
            }, ui.lp(2))
        }
    }
    return panel
}

/** 匯入中：標題與取消鈕、檔名、進度條與百分比說明。 */
private fun MainActivity.importCard(imp: ImportService.Status): View {
    val stop = ui.button("取消", Ui.Kind.LINK) {
        // 取消會刪掉已處理的部分，先確認
        ui.confirm("取消匯入？", "已經處理的部分也會一起刪掉。", "取消匯入", true) {
            ImportService.cancel(this)
        }
    }
    return ui.card(null,
        ui.row(ui.title("匯入中").apply { layoutParams = ui.weight() }, stop),
        ui.oneLine(ui.bodySm(imp.name, R.color.ink_muted)),
        ui.progress(imp.progress).apply {
            (layoutParams as LinearLayout.LayoutParams).topMargin = ui.dp(12)
        },
        ui.caption("讀取、切段與壓縮 ${(imp.progress * 100).toInt()}%，切好的段落會同時開始轉文字")
            .apply { layoutParams = ui.lp(8) })
}

internal fun MainActivity.chunkLine(c: Chunk): View = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    setPadding(0, ui.dp(8), 0, ui.dp(8))
    addView(ui.caption(clock(c.startMs)).apply {
        // A fixed 56dp column keeps every timestamp the same width, so the texts line up.
        layoutParams = LinearLayout.LayoutParams(ui.dp(56), ViewGroup.LayoutParams.WRAP_CONTENT)
        setPadding(0, ui.dp(4), 0, 0)
    })
    // Any status other than done or failed is treated as still transcribing.
    addView(when (c.status) {
        "done" -> if (c.text.isBlank()) ui.bodySm("（這段沒有聽到說話）") else ui.body(c.text)
        "failed" -> ui.bodySm("轉文字失敗：${c.error}", R.color.danger)
        else -> ui.bodySm("轉文字中…")
    }.also { it.layoutParams = ui.weight() })
}

/**
 * The first matching branch wins. For example, a meeting with 10 chunks, 3 of them pending, shows
 * "轉文字 7/10" even if its minutes failed. A recording that came from an import is labelled as
 * importing rather than recording.
 */
internal fun statusOf(m: Meeting): Pair<String, Int> = when {
    m.isRecording && m.importedFrom.isNotBlank() -> "匯入中" to R.color.ink_muted
    m.isRecording -> "錄音中" to R.color.recording
    m.pendingChunks > 0 -> "轉文字 ${m.chunks.size - m.pendingChunks}/${m.chunks.size}" to R.color.ink_muted
    m.minutesStatus == "pending" -> "整理中" to R.color.ink_muted
    // Failed chunks flag a meeting only after no chunks are pending and its minutes are not
    // pending.
    m.minutesStatus == "failed" || m.failedChunks > 0 -> "需要處理" to R.color.danger
    m.minutesStatus == "done" -> "完成" to R.color.success
    else -> "未整理" to R.color.ink_muted
}
