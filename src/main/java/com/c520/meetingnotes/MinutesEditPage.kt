/*
 * Builds the minutes edit screen as a column of input fields over a draft, and gathers edits
 * through a list of per-section reader lambdas that rebuild each MinuteSection from its widgets.
 * Any action that rebuilds the page (replace all, undo, adding or deleting rows) first collects
 * the unsaved text with current, then redraws with a copied Page.MinutesEdit holding the draft,
 * both find/replace strings and the last replacement. Cancel and undo compare cleaned drafts to
 * decide whether to ask first. Save cleans the draft, checks the title, writes to Store only when
 * the content differs from the original, and then returns to the meeting detail page.
 */
package com.c520.meetingnotes

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.c520.meetingnotes.MainActivity.Page

/**
 * 會議紀錄的編輯頁：把草稿攤成各段的輸入框，改完按「儲存」才寫回。
 *
 * 上頭的「尋找與取代」用的是「尚未儲存」的草稿（[current]），尋找不存取，只有儲存才寫回。
 *
 * 最近一次取代可以「復原」：它記在頁面狀態裡，跟著「放棄修改」一起丟掉，不另外存一份。
 */
internal fun MainActivity.minutesEditPage(
    m: Meeting,
    original: Minutes,
    p: Page.MinutesEdit,
): View {
    // The draft as of the last redraw, not the live text; the readers supply what is currently
    // typed.
    val mm = p.draft
    val page = ui.column().apply { setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(32)) }

    // 每段目前內容的收集函式；儲存、取代、放棄前都先跑它，不把改到一半的字丟掉。
    val readers = ArrayList<() -> MinuteSection>()

    val titleField = ui.field("會議標題")
    titleField.setText(mm.title)
    // The input filter stops typing or pasting past MinutesEdit.MAX_TITLE characters, so save
    // never sees a longer title.
    titleField.filters = arrayOf(InputFilter.LengthFilter(MinutesEdit.MAX_TITLE))
    val titleError = ui.errorText()
    // The title error shown by save disappears on the next keystroke.
    titleField.addTextChangedListener(onEdit { titleError.visibility = View.GONE })

    val findField = ui.field("要找的字")
    findField.setText(p.find)
    val replaceField = ui.field("留空就是刪除")
    replaceField.setText(p.replacement)
    val findCount = ui.caption("")
    // 取代為留空時，這顆按鈕就是「全部刪除」。
    val replaceAll = ui.button("全部取代", onClick = { replaceAll(findField, findCount, replaceField, mm, titleField, readers, p) })

    // Counts matches over current(), so unsaved text in the title and every section is searched;
    // an empty query shows nothing, and zero matches shows the not-found line.
    fun refreshFind() {
        replaceAll.text = if (replaceField.text.isEmpty()) "全部刪除" else "全部取代"
        replaceAll.setTextColor(ui.col(if (replaceField.text.isEmpty()) R.color.danger else R.color.ink))
        val q = findField.text.toString()
        findCount.text =
            if (q.isEmpty()) ""
            else MinutesEdit.count(current(mm, titleField, readers), q)
                .let { if (it == 0) "找不到「$q」。" else "找到 $it 處。" }
    }
    findField.addTextChangedListener(onEdit { refreshFind() })
    replaceField.addTextChangedListener(onEdit { refreshFind() })

    // 返回鍵與「‹ 取消」一樣：有改過就先問。
    backGuard = { cancel(original, mm, titleField, readers, m) }
    page.addView(
        ui.row(
            ui.button("‹ 取消", Ui.Kind.LINK, onClick = { cancel(original, mm, titleField, readers, m) }),
            View(this).apply { layoutParams = ui.weight().apply { height = 0 } },
            ui.button("儲存", Ui.Kind.LINK, onClick = { save(titleError, titleField, original, mm, readers, m) }),
        )
    )

    page.addView(ui.headline("編輯會議記錄"), ui.lp(top = 8))
    // 這句交代兩件事：哪些下游跟著改、段落名稱要到哪裡改。
    page.addView(
        ui.caption("改好按「儲存」，匯出 Word、PDF、純文字都會用改過的內容。段落名稱照範本，要改請到設定編輯範本。"),
        ui.lp(top = 4),
    )

    val findCard = ui.card(
        null,
        ui.title("尋找與取代"),
        ui.caption("例如把「主持人」全部換成「總經理」；取代為留空就是刪除。只改會議記錄，逐字稿不動。")
            .apply { layoutParams = ui.lp(top = 4) },
        ui.labeled("尋找", findField, ui.errorText()),
        ui.labeled("取代為", replaceField, ui.errorText()),
        // 左邊顯示找到幾處，右邊是取代按鈕。
        ui.row(findCount.apply { layoutParams = ui.weight() }, replaceAll)
            .apply { layoutParams = ui.lp(top = 12) },
    )
    // 取代過就說明改了什麼，並附上復原。
    p.undo?.let { r ->
        val summary =
            if (r.replacement.isEmpty()) "已刪除「${r.find}」，共 ${r.count} 處。"
            else "已把「${r.find}」換成「${r.replacement}」，共 ${r.count} 處。"
        findCard.addView(
            ui.row(
                ui.bodySm(summary, R.color.ink_muted).apply { layoutParams = ui.weight() },
                ui.button("復原", Ui.Kind.LINK, onClick = {
                    undoReplace(p, mm, titleField, readers, findField, replaceField)
                }).apply { contentDescription = "復原上一次取代" },
            ),
            ui.lp(top = 8),
        )
    }
    page.addView(findCard, ui.lp(top = 16))

    page.addView(ui.labeled("標題", titleField, titleError), ui.lp(top = 8))

    // Readers are added in section order, so readers[i] rebuilds mm.sections[i]; replaceSection
    // relies on this when it swaps section i.
    mm.sections.forEachIndexed { i, s ->
        val heading = ui.section(s.name)
        page.addView(heading)
        val reader: () -> MinuteSection = when (s.type) {
            SectionType.TEXT -> {
                val f = labelled(heading, ui.field("這段的內容", 3))
                f.setText(s.text)
                page.addView(f, ui.lp());
                { s.copy(text = f.text.toString()) }
            }
            SectionType.LIST -> {
                val f = labelled(heading, ui.field("一行一點", 3))
                f.setText(s.items.joinToString("\n"))
                page.addView(f, ui.lp())
                page.addView(ui.caption("一行一點，空白行會拿掉。"), ui.lp(top = 4));
                { s.copy(items = f.text.toString().split('\n')) }
            }
            SectionType.FIELDS -> {
                // 只用第一筆。
                val row = s.rows.firstOrNull().orEmpty()
                val cells = s.columns.mapIndexed { ci, label ->
                    ui.field("").apply {
                        setText(if (ci in row.indices) row[ci] else "")
                        page.addView(ui.labeled(label, this, ui.errorText()), ui.lp())
                    }
                };
                { s.copy(rows = listOf(cells.map { it.text.toString() })) }
            }
            // Adding or deleting a row goes through replaceSection, which redraws the whole page
            // rather than editing views in place.
            SectionType.TABLE ->
                rowsEditor(page, s, s.columns, "列") { f ->
                    replaceSection(p, mm, titleField, readers, findField, replaceField, i, f)
                }
            SectionType.TOPICS ->
                rowsEditor(page, s, Templates.TOPIC_COLUMNS, "主題") { f ->
                    replaceSection(p, mm, titleField, readers, findField, replaceField, i, f)
                }
        }
        readers.add(reader)
    }

    page.addView(ui.button("儲存", Ui.Kind.PRIMARY, onClick = { save(titleError, titleField, original, mm, readers, m) }), ui.lp(top = 32))
    // Runs once after all readers exist, setting the button label and colour and the initial
    // count.
    refreshFind()
    return page
}

/** 收集編輯中（尚未儲存）的草稿；去空白留給儲存時做，繼續編輯還看得到自己打的。 */
private fun current(mm: Minutes, titleField: EditText, readers: List<() -> MinuteSection>): Minutes =
    mm.copy(title = titleField.text.toString(), sections = readers.map { it() })

/** 帶著草稿、尋找與取代欄的字和可復原的取代，就地重畫這頁。 */
private fun MainActivity.redrawWith(
    p: Page.MinutesEdit, findField: EditText, replaceField: EditText,
    mm: Minutes, undo: Replaced?,
) = redraw(p.copy(
    draft = mm,
    find = findField.text.toString(),
    replacement = replaceField.text.toString(),
    undo = undo,
))

private fun MainActivity.leaveMinutesEdit(m: Meeting) = go(Page.Detail(m.id))

private fun MainActivity.cancel(original: Minutes, mm: Minutes, titleField: EditText, readers: List<() -> MinuteSection>, m: Meeting) {
    // Compares cleaned forms, so differences that cleaning removes leave immediately without a
    // prompt.
    val same = MinutesEdit.clean(current(mm, titleField, readers)) == MinutesEdit.clean(original)
    if (same) {
        leaveMinutesEdit(m)
        return
    }
    ui.confirm(
        "放棄修改？", "這次改的內容不會儲存。",
        "放棄修改", true,
        onConfirm = { leaveMinutesEdit(m) },
    )
}

private fun MainActivity.save(titleError: TextView, titleField: EditText, original: Minutes, mm: Minutes, readers: List<() -> MinuteSection>, m: Meeting) {
    // 沒改就不寫。
    val clean = MinutesEdit.clean(current(mm, titleField, readers))
    // Checked after cleaning, so a title that cleaning empties is also rejected, and focus moves
    // to the title field.
    if (clean.title.isEmpty()) {
        titleError.text = "標題不能空白"
        titleError.visibility = View.VISIBLE
        titleField.requestFocus()
        return
    }
    // editedAt is set only when something is actually written.
    if (clean != MinutesEdit.clean(original))
        // The stored minutes are the cleaned draft, not the raw typed text.
        Store.update(m.id) { it.copy(minutes = clean.copy(editedAt = System.currentTimeMillis())) }
    // Leaves the page whether or not anything was written.
    leaveMinutesEdit(m)
}

private fun MainActivity.replaceSection(
    p: Page.MinutesEdit, mm: Minutes, titleField: EditText,
    readers: List<() -> MinuteSection>, find: EditText, replace: EditText,
    i: Int, to: (MinuteSection) -> MinuteSection,
) {
    // 先把這段已改的收進來，不然換一顆按鈕就把沒存的字丟掉了。
    // find/replace 一併收下來：畫面就地重畫，不收的話正在找的那兩行會弄空。
    val held = current(mm, titleField, readers)
    // Keeps p.undo, so a row change doesn't drop the pending undo; a later undo will then differ
    // from r.after and ask first.
    redrawWith(p, find, replace, held.copy(sections = held.sections.mapIndexed { j, s -> if (j == i) to(s) else s }), p.undo)
}

private fun MainActivity.replaceAll(
    findField: EditText, findCount: TextView, replaceField: EditText, mm: Minutes, titleField: EditText,
    readers: List<() -> MinuteSection>, p: Page.MinutesEdit,
) {
    val q = findField.text.toString()
    // An empty query neither replaces nor redraws; it only prompts for input.
    if (q.isEmpty()) {
        findCount.text = "先輸入要找的字。"
        findField.requestFocus()
        return
    }
    val a = replaceField.text.toString()
    val held = current(mm, titleField, readers)
    // replace returns the new draft and the number of matches replaced; n decides whether anything
    // changes.
    val (next, n) = MinutesEdit.replace(held, q, a)
    if (n == 0) {
        findCount.text = "找不到「$q」。"
        return
    }
    // 先收起鍵盤，再畫取代後的稿。
    getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(window.decorView.windowToken, 0)
    // held is kept as the undo target and next as the state the undo check compares against.
    redrawWith(p, findField, replaceField, next, Replaced(q, a, n, held, next))
}

private fun MainActivity.undoReplace(
    p: Page.MinutesEdit, mm: Minutes, titleField: EditText,
    readers: List<() -> MinuteSection>, findField: EditText, replaceField: EditText,
) {
    val r = p.undo ?: return
    // 取代之後又改過別處的話，復原會連那些修改一起還原，所以先確認。
    val untouched = MinutesEdit.clean(current(mm, titleField, readers)) == MinutesEdit.clean(r.after)
    if (untouched) {
        // Clearing undo leaves only one level: after restoring, there is nothing further to undo.
        redrawWith(p, findField, replaceField, r.before, undo = null)
        return
    }
    ui.confirm(
        "復原上一次取代？", "取代之後你又改了其他地方，復原會連那些修改一起還原。",
        confirmText = "復原", danger = true,
        onConfirm = { redrawWith(p, findField, replaceField, r.before, undo = null) },
    )
}

/**
 * Only afterTextChanged matters; it runs once per change, after the field's text is final.
 */
internal fun onEdit(then: () -> Unit) = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(e: Editable) = then()
}

/**
 * 表格與討論主題的逐列輸入框：每列一張卡，每欄一個輸入框。
 * 回傳收集目前內容的函式。
 */
private fun MainActivity.rowsEditor(
    col: LinearLayout,
    s: MinuteSection,
    columns: List<String>,
    noun: String,
    change: ((MinuteSection) -> MinuteSection) -> Unit,
): () -> MinuteSection {
    // One list of fields per row; the row index i captured by the delete button stays valid
    // because every add or delete redraws the page.
    val grids = s.rows.mapIndexed { i, row ->
        val label = if (s.type == SectionType.TOPICS) "主題 ${i + 1}" else "第 ${i + 1} $noun"
        val del = ui.button("刪除", Ui.Kind.LINK, onClick = {
            change { sc -> sc.copy(rows = sc.rows.filterIndexed { j, _ -> j != i }) }
        })
        del.setTextColor(ui.col(R.color.danger))
        del.contentDescription = "刪除$label"
        val card = ui.card(
            null,
            ui.row(
                ui.caption(label).apply { layoutParams = ui.weight() },
                del,
            )
        )
        val cells = columns.mapIndexed { c, name ->
            // 討論主題的第 2 欄可以分段，給四行高。
            val multiline = s.type == SectionType.TOPICS && c == 1
            ui.field(
                if (multiline) "可以分段；條列每點一行、以「・」開頭" else "",
                if (multiline) 4 else 1,
            ).apply {
                // Rows shorter than the column list get empty fields for the missing cells.
                setText(row.getOrElse(c) { "" })
                card.addView(ui.labeled(name, this, ui.errorText()), ui.lp())
            }
        }
        col.addView(card, ui.lp(top = 8))
        cells
    }
    if (s.rows.isEmpty()) col.addView(ui.bodySm("還沒有內容。"))
    col.addView(
        ui.button(
            if (s.type == SectionType.TOPICS) "新增主題" else "新增一$noun",
            onClick = { change { sc -> sc.copy(rows = sc.rows + listOf(List(columns.size) { "" })) } },
        ),
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = ui.dp(8)
            gravity = Gravity.START
        },
    )
    // Rebuilds each row only from its column fields, so a stored row with four values under three
    // columns comes back with three.
    return { s.copy(rows = grids.map { row -> row.map { it.text.toString() } }) }
}

/** 讓段落標題成為輸入框的標籤；輸入框還沒有 id 就先給一個。 */
private fun labelled(heading: View, f: EditText): EditText {
    // An existing id is kept, so only fields without one get a generated id before labelFor points
    // at it.
    if (f.id == View.NO_ID) {
        f.id = View.generateViewId()
    }
    heading.labelFor = f.id
    return f
}
