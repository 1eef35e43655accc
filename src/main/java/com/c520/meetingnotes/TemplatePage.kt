/*
 * Builds the screen for creating or editing one template: a name field, a multi-line section spec,
 * a usage hint card, and save, save-as-default and delete buttons. The page counts as new when its
 * original name is null, and save and delete use that name to find the stored entry. save checks
 * both fields, shows or hides their error texts and writes the list back to Settings before the
 * page goes to Page.Config. The default-template name is kept pointing at the edited or surviving
 * template.
 */
package com.c520.meetingnotes

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.c520.meetingnotes.MainActivity.Page
import com.c520.meetingnotes.Ui.Kind

/** 範本編輯頁：新增、編輯、刪除範本 */
fun MainActivity.templatePage(p: Page.TemplateEdit): View {
    val settings = Settings(this)
    val templates = settings.templates
    val isNew = p.original == null
    val col = ui.column()
    col.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(32))

    col.addView(ui.row(ui.button("‹ 設定", Kind.LINK) { go(Page.Config) }))
    col.addView(ui.headline(if (isNew) "新增範本" else "編輯範本"), ui.lp(top = 8))

    // ── 名稱 ──
    val nameField = ui.field("例如：品保週會")
    nameField.setText(p.name)
    val nameErr = ui.errorText()
    col.addView(ui.labeled("範本名稱", nameField, nameErr), ui.lp())

    // ── 段落 ──
    val specField = ui.field("一行一段：名稱｜型態｜說明", lines = 8)
    specField.setText(p.spec)
    val specErr = ui.errorText()
    col.addView(ui.labeled("段落（一行一段）", specField, specErr), ui.lp())

    val hint = arrayOf(
        ui.title("怎麼寫"),
        ui.bodySm(
            "一行一段，格式是「名稱｜型態｜說明」，說明可以省略。",
            R.color.ink_muted,
        ).apply { layoutParams = ui.lp(top = 4) },
        ui.bodySm(
            """
            ・段落：一段文字，例如「摘要｜段落｜3 到 5 句的重點」
            ・條列：一條一條的清單，例如「決議事項｜條列」
            ・主題：好幾個小節，各有標題和內容，例如「會議重點｜主題」
            ・表格：可以有很多列，例如「待辦事項｜表格：事項、負責人、期限」
            ・欄位：只有一組資料，例如「會議資訊｜欄位：日期、地點、主持人」
            """.trimIndent(),
            R.color.ink_muted,
        ).apply { layoutParams = ui.lp(top = 8) },
        ui.bodySm(
            "AI 會依序把每一段填好；逐字稿沒提到的會留空。最多 12 段、每段最多 8 欄。",
            R.color.ink_muted,
        ).apply { layoutParams = ui.lp(top = 8) },
    )
    col.addView(ui.card(null, *hint), ui.lp(top = 16))

    // ── 動作 ──
    col.addView(ui.button("儲存", Kind.PRIMARY) {
        if (save(nameField, specField, templates, nameErr, specErr, p, settings)) {
            go(Page.Config)
        }
    }, ui.lp(top = 24))

    // 新的、或還不是預設的範本才有這顆
    if (isNew || settings.defaultTemplate != p.original) {
        col.addView(ui.button("儲存並設為預設") {
            if (save(nameField, specField, templates, nameErr, specErr, p, settings)) {
                // Runs only after save succeeded, and trims the name the same way save does, so
                // the default matches the stored name.
                settings.defaultTemplate = nameField.text.toString().trim()
                go(Page.Config)
            }
        }, ui.lp(top = 12))
    }

    // Requires more than one template, so with unique names at least one remains for first() after
    // deletion.
    if (!isNew && templates.size > 1) {
        col.addView(ui.button("刪除這個範本", Kind.DANGER) {
            ui.confirm(
                "刪除範本「${p.original}」？",
                "已經產生的會議記錄不受影響。",
                confirmText = "刪除",
                danger = true,
            ) {
                // Read before the list is overwritten, since the default check must see the old
                // state.
                val wasDefault = settings.defaultTemplate == p.original
                val remaining = templates.filterNot { it.name == p.original }
                settings.templates = remaining
                if (wasDefault) settings.defaultTemplate = remaining.first().name
                go(Page.Config)
            }
        }, ui.lp(top = 12))
    }

    return col
}

/**
 * A null message hides the view; any non-null message, even an empty one, shows it.
 */
private fun showError(view: TextView, msg: String?) {
    view.text = msg.orEmpty()
    view.visibility = if (msg == null) View.GONE else View.VISIBLE
}

/** 校驗、存檔；成功回 true */
private fun save(
    nameField: EditText,
    specField: EditText,
    templates: List<Template>,
    nameErr: TextView,
    specErr: TextView,
    p: Page.TemplateEdit,
    settings: Settings,
): Boolean {
    val name = nameField.text.toString().trim()
    val parsed = Templates.parse(specField.text.toString())
    val nameError = when {
        name.isEmpty() -> "請輸入範本名稱"
        name.length > Templates.MAX_NAME -> "最多 ${Templates.MAX_NAME} 個字"
        // Skips the template's own original name, so keeping the name while editing passes; for a
        // new template any match is a clash.
        templates.any { it.name == name && it.name != p.original } -> "已經有同名的範本"
        else -> null
    }
    // Shows at most the first five parse errors, one per line; null when there are none.
    val specError = parsed.errors.takeIf { it.isNotEmpty() }?.take(5)?.joinToString("\n")
    showError(nameErr, nameError)
    showError(specErr, specError)
    if (nameError != null || specError != null) return false

    // Stores the trimmed spec text, not the parsed sections.
    val entry = Template(name, specField.text.toString().trim())
    val replaced = templates.toMutableList()
    val i = replaced.indexOfFirst { it.name == p.original }
    // Editing replaces in place and keeps the position; a new template, or an original no longer
    // found, is appended.
    if (i >= 0) replaced[i] = entry else replaced.add(entry)

    // Taken before the write; a new template never counts as default.
    val wasDefault = p.original != null && settings.defaultTemplate == p.original
    settings.templates = replaced
    if (wasDefault) settings.defaultTemplate = name  // 改名時跟著走
    return true
}
