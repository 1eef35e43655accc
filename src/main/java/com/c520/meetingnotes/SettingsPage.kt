package com.c520.meetingnotes

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.c520.meetingnotes.MainActivity.Page
import com.c520.meetingnotes.Ui.Kind

/** 設定頁：轉文字與整理的廠商、金鑰、模型、專有名詞、連線測試、範本、關於。打字就存。 */
internal fun MainActivity.settingsPage(): LinearLayout {
    val s = Settings(this)
    val col = ui.column()
    col.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(32))
    // 離開設定頁時才照新的金鑰與廠商再跑一輪，打到一半的金鑰不會送出去。
    val leave = { Pipeline.kick(this); go(Page.Home) }
    backGuard = leave
    col.addView(ui.row(ui.button("‹ 返回", Kind.LINK) { leave() }))
    col.addView(ui.headline("設定"), ui.lp(top = 8))

    // ── 廠商 ──
    col.addView(ui.section("轉文字"))
    col.addView(providerCard(s.asrProvider, "轉文字用哪一家？", Provider.ASR) { s.asrProvider = it })
    col.addView(ui.section("整理會議記錄"))
    col.addView(providerCard(s.llmProvider, "整理用哪一家？", Provider.LLM) { s.llmProvider = it })

    // ── 金鑰與模型 ──
    col.addView(ui.section("金鑰"))
    listOf(s.asrProvider, s.llmProvider).distinct().forEach { p ->
        col.addView(setting("${p.label} 金鑰", s.key(p), ui.field("貼上金鑰", secret = true)) { s.setKey(p, it); null })
    }
    if (s.asrProvider == Provider.CLOUDFLARE) {
        col.addView(setting("Cloudflare 帳號 ID", s.cfAccountId, ui.field("32 個英數字")) {
            if (it.isNotBlank() && !Settings.isValidAccountId(it.trim())) "Cloudflare 帳號 ID 格式不對"
            else { s.cfAccountId = it; null }
        })
    }
    col.addView(setting("轉文字模型", s.asrModel(s.asrProvider), ui.field(s.asrProvider.asrModel.orEmpty())) {
        modelError(it, s.asrProvider) ?: run { s.setAsrModel(s.asrProvider, it); null }
    })
    col.addView(setting("整理模型", s.llmModel(), ui.field(s.llmProvider.llmModel.orEmpty())) {
        modelError(it, s.llmProvider) ?: run { s.setLlmModel(s.llmProvider, it); null }
    })

    // ── 專有名詞 ──
    col.addView(setting("專有名詞（一行一個，轉文字和整理時會參考）", s.glossary, ui.field("例如：人名、產品名、縮寫", 3)) {
        s.glossary = it; null
    })

    // ── 連線測試 ──
    val result = ui.bodySm("", R.color.ink_muted)
    col.addView(ui.button("測試連線") { testConnection(result) }, ui.lp(top = 16))
    col.addView(result, ui.lp(top = 8))

    // ── 範本 ──
    col.addView(ui.section("會議記錄範本"))
    s.templates.forEach { t ->
        val name = ui.oneLine(ui.title(t.name)).apply { layoutParams = ui.weight() }
        val row = if (t.name == s.defaultTemplate) ui.row(name, ui.badge("預設", R.color.success)) else ui.row(name)
        col.addView(ui.card({ go(Page.TemplateEdit(t.name, t.name, t.spec)) }, row), ui.lp(top = 8))
    }
    col.addView(ui.row(
        ui.button("新增範本") { go(Page.TemplateEdit(null, "", "")) }.apply { layoutParams = ui.weight() },
        ui.button("從檔案匯入") { pickTemplate() }.apply { layoutParams = ui.weight() },
    ), ui.lp(top = 12))
    col.addView(ui.caption("可以匯入 Word（.docx、.doc）或純文字檔，會整理成範本。"), ui.lp(top = 4))
    templateStatus = ui.bodySm("").apply { visibility = View.GONE }
    col.addView(templateStatus, ui.lp(top = 8))

    // ── 關於 ──
    col.addView(ui.section("關於"))
    col.addView(ui.bodySm(About.CONTACT_TEXT, R.color.ink_muted))
    col.addView(ui.button("寫信給作者") { About.mail(this, getString(R.string.app_name), appVersion()) }, ui.lp(top = 8))
    col.addView(ui.bodySm(About.MORE_TEXT, R.color.ink_muted), ui.lp(top = 16))
    col.addView(ui.button("其他 App") { About.more(this) }, ui.lp(top = 8))
    col.addView(ui.caption("版本 ${appVersion()}"), ui.lp(top = 16))
    return col
}

/** 目前選的廠商與它的設定說明；點一下換一家。 */
private fun MainActivity.providerCard(current: Provider, heading: String, options: List<Provider>, set: (Provider) -> Unit) =
    ui.card({
        ui.choose(heading, options.map { it.label }) {
            set(options[it])
            redraw(Page.Config)
        }
    }, ui.row(ui.title(current.label).apply { layoutParams = ui.weight() }, ui.caption("換一家")),
        ui.bodySm(current.where, R.color.ink_muted).apply { layoutParams = ui.lp(top = 4) })

/** 有標籤的輸入框：每次改字就交給 save；save 回傳錯誤訊息時顯示、不存。 */
private fun MainActivity.setting(label: String, value: String, f: EditText, save: (String) -> String?) =
    ui.errorText().let { err ->
        f.setText(value)
        f.addTextChangedListener(onEdit {
            val e = save(f.text.toString())
            err.text = e.orEmpty()
            err.visibility = if (e == null) View.GONE else View.VISIBLE
        })
        ui.labeled(label, f, err)
    }

private fun modelError(model: String, p: Provider) =
    if (model.isNotBlank() && !Settings.isValidModel(model.trim())) "${p.label} 的模型名稱不對" else null

/** 用一秒靜音測轉文字、用一句話測整理，結果寫在按鈕下面。 */
private fun MainActivity.testConnection(result: TextView) {
    val s = Settings(this)
    result.text = "測試中…"
    result.setTextColor(ui.col(R.color.ink_muted))
    Thread {
        val lines = listOf(
            "轉文字（${s.asrProvider.label}）" to { Api.testTranscribe(s) },
            "整理（${s.llmProvider.label}）" to { Api.testSummarize(s) },
        ).map { (what, test) ->
            runCatching { test() }.fold({ "$what：可以用" to true }, { "$what：${errorText(it)}" to false })
        }
        runOnUiThread {
            result.text = lines.joinToString("\n") { it.first }
            result.setTextColor(ui.col(if (lines.all { it.second }) R.color.success else R.color.danger))
        }
    }.start()
}
