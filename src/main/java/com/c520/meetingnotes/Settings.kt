package com.c520.meetingnotes

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 使用者的設定：廠商、金鑰、模型、專有名詞、範本。存在 SharedPreferences，重開 App 還在。 */
class Settings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** 轉文字用哪一家；沒設定過或不能轉文字的，退回第一家能轉的。 */
    var asrProvider: Provider
        get() = Provider.of(prefs.getString("asr", null))?.takeIf { it in Provider.ASR } ?: Provider.ASR.first()
        set(p) = prefs.edit().putString("asr", p.id).apply()

    /** 整理會議記錄用哪一家。 */
    var llmProvider: Provider
        get() = Provider.of(prefs.getString("llm", null))?.takeIf { it in Provider.LLM } ?: Provider.LLM.first()
        set(p) = prefs.edit().putString("llm", p.id).apply()

    fun key(p: Provider): String = prefs.getString("key.${p.id}", "").orEmpty().trim()
    fun setKey(p: Provider, key: String) = prefs.edit().putString("key.${p.id}", key.trim()).apply()

    /** 模型名稱；沒改過就用廠商的預設。 */
    fun asrModel(p: Provider): String = prefs.getString("asrModel.${p.id}", null)?.ifBlank { null } ?: p.asrModel.orEmpty()
    fun setAsrModel(p: Provider, model: String) = prefs.edit().putString("asrModel.${p.id}", model.trim()).apply()
    fun llmModel(p: Provider = llmProvider): String = prefs.getString("llmModel.${p.id}", null)?.ifBlank { null } ?: p.llmModel.orEmpty()
    fun setLlmModel(p: Provider, model: String) = prefs.edit().putString("llmModel.${p.id}", model.trim()).apply()

    var cfAccountId: String
        get() = prefs.getString("cfAccountId", "").orEmpty().trim()
        set(v) = prefs.edit().putString("cfAccountId", v.trim()).apply()

    /** 專有名詞，一行一個（也可用、或逗號分開）。 */
    var glossary: String
        get() = prefs.getString("glossary", "").orEmpty()
        set(v) = prefs.edit().putString("glossary", v).apply()

    fun glossaryTerms(): List<String> =
        glossary.split(TERM_SEP).map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    val transcribeReady: Boolean
        get() = key(asrProvider).isNotEmpty() && (asrProvider != Provider.CLOUDFLARE || cfAccountId.isNotEmpty())

    val summarizeReady: Boolean get() = key(llmProvider).isNotEmpty()

    /** 轉文字和整理都設定好了。 */
    val configured: Boolean get() = transcribeReady && summarizeReady

    /** 範本清單；沒存過就是內建的一般會議。 */
    var templates: List<Template>
        get() = prefs.getString("templates", null)?.let { s ->
            JSONArray(s).objects().map { Template(it.optString("name"), it.optString("spec")) }
        }?.ifEmpty { null } ?: listOf(Templates.DEFAULT)
        set(list) = prefs.edit().putString("templates",
            JSONArray(list.map { JSONObject().put("name", it.name).put("spec", it.spec) }).toString()).apply()

    var defaultTemplate: String
        get() = defaultIn(templates).name
        set(v) = prefs.edit().putString("defaultTemplate", v).apply()

    /** 指定名稱的範本；找不到（或空白）就用預設範本。 */
    fun template(name: String?): Template = templates.let { ts -> ts.find { it.name == name } ?: defaultIn(ts) }

    // 存的預設名稱已不在清單裡時，用第一個。
    private fun defaultIn(ts: List<Template>): Template =
        prefs.getString("defaultTemplate", null).let { n -> ts.find { it.name == n } } ?: ts.first()

    companion object {
        private val TERM_SEP = Regex("[\\n、,，;；]")
        private val MODEL = Regex("[A-Za-z0-9@._:/-]{1,100}")
        private val ACCOUNT_ID = Regex("[0-9a-fA-F]{32}")

        /** 模型名稱會放進網址，只收英數與 @ . _ : / -。 */
        fun isValidModel(model: String) = MODEL.matches(model)

        /** Cloudflare 帳號 ID 是 32 位十六進位。 */
        fun isValidAccountId(id: String) = ACCOUNT_ID.matches(id)
    }
}
