package com.c520.meetingnotes

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpRetryException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Talks to whichever provider the user picked.
 */
object Api {

    const val MODEL_SONNET = "claude-sonnet-5-5"
    const val MODEL_HAIKU = "claude-haiku-5-5"

    private const val CLAUDE_URL = "https://api.anthropic.com/v1/messages"
    private const val CLAUDE_VERSION = "2023-06-01"
    private const val OPENAI = "https://api.openai.com/v1"
    private const val GROQ = "https://api.groq.com/openai/v1"
    private const val XAI = "https://api.x.ai/v1"
    private const val GEMINI = "https://generativelanguage.googleapis.com/v1beta"

    // ---- Transcription --------------------------------------------------

    @Throws(ApiException::class)
    fun transcribe(
        s: Settings,
        audio: File,
        context: String,
        terms: List<String>,
    ): String {
        val raw = audio.inputStream().use {
            transcribe(s, Upload(audio.name, audio.length(), it), context, terms)
        }
        return cleanTranscript(raw)
    }

    @Throws(ApiException::class)
    fun testTranscribe(s: Settings) {
        val wav = Wav.silence()
        transcribe(s, Upload("test.wav", wav.size.toLong(), wav.inputStream()), "", emptyList())
    }

    @Throws(ApiException::class)
    private fun transcribe(
        s: Settings,
        a: Upload,
        context: String,
        terms: List<String>,
    ): String {
        val provider = s.asrProvider
        val key = s.key(provider)
        val model = s.asrModel(provider)
        checkSecret(provider.label, key)
        if (!Settings.isValidModel(model))
            throw ApiException(ApiException.Kind.AUTH, "${provider.label} 的模型名稱不對，請到設定修改")
        return when (provider) {
            Provider.CLAUDE -> throw ApiException(
                ApiException.Kind.AUTH,
                "Claude 不能轉文字，請到設定換一家",
            )
            Provider.CLOUDFLARE -> cloudflare(s.cfAccountId, key, model, a, context)
            Provider.OPENAI -> multipart(
                provider, "$OPENAI/audio/transcriptions", key, a, buildList {
                    add("model" to model)
                    add("languages[]" to "zh")
                    if (context.isNotEmpty()) add("prompt" to context)
                    terms.take(50).forEach { add("keywords[]" to it) }
                },
            )
            Provider.GROQ -> multipart(
                provider, "$GROQ/audio/transcriptions", key, a, buildList {
                    add("model" to model)
                    add("language" to "zh")
                    add("response_format" to "json")
                    if (context.isNotEmpty()) add("prompt" to context)
                },
            )
            // Terms longer than 50 characters are left out.
            Provider.GROK -> multipart(
                provider, "$XAI/audio/transcriptions", key, a, buildList {
                    add("model" to model)
                    add("language" to "zh")
                    add("format" to "true")
                    terms.filter { it.length <= 50 }.take(100).forEach {
                        add("keyterm" to it)
                    }
                },
            )
            Provider.GEMINI -> geminiTranscribe(key, model, a, terms)
        }
    }

    @Throws(ApiException::class)
    private fun cloudflare(
        accountId: String,
        key: String,
        model: String,
        a: Upload,
        prompt: String,
    ): String {
        if (!Settings.isValidAccountId(accountId))
            throw ApiException(ApiException.Kind.AUTH, "Cloudflare 帳號 ID 格式不對")
        val options = JSONObject().put("task", "transcribe").put("language", "zh")
            .put("vad_filter", true).put("initial_prompt", prompt).toString()
        val head = """{"audio":""""
        // The audio string is closed, then the remaining fields follow without the opening brace.
        val tail = "\"," + options.substring(1)
        val url = "https://api.cloudflare.com/client/v4/accounts/$accountId/ai/run/$model"
        val j = postBase64(p = Provider.CLOUDFLARE, url = url, head = head.toByteArray(),
            a = a, tail = tail.toByteArray()) { it.setRequestProperty("Authorization", "Bearer $key") }
        if (!j.optBoolean("success", true))
            throw ApiException(ApiException.Kind.FATAL, "Cloudflare：${errorDetail(j.toString())}")
        return j.optJSONObject("result")?.optString("text") ?: ""
    }

    @Throws(ApiException::class)
    private fun geminiTranscribe(
        key: String,
        model: String,
        a: Upload,
        terms: List<String>,
    ): String {
        val transcription = JSONObject().put("language_codes", JSONArray().put("zh-TW"))
        if (terms.isNotEmpty()) {
            transcription.put("custom_vocabulary", JSONArray(terms.take(100)))
        }
        val config = JSONObject().put(
            "generation_config",
            JSONObject().put("transcription_config", transcription),
        )
        val head = """{"model":${JSONObject.quote(model)},""" +
            """"input":[{"type":"audio","mime_type":"${a.mime}","data":""""
        val tail = "\"}]," + config.toString().substring(1)
        val j = postBase64(Provider.GEMINI, "$GEMINI/interactions", head.toByteArray(), a,
            tail.toByteArray()) { it.setRequestProperty("x-goog-api-key", key) }
        // Accept either response shape.
        j.optString("output_text").takeIf { it.isNotEmpty() }?.let { return it }
        val steps = j.optJSONArray("steps").objects()
            .filter { it.optString("type") == "model_output" }
            .flatMap { it.optJSONArray("content").objects() }
            .map { it.optString("text") }
            .ifEmpty { j.optJSONArray("outputs").objects().map { it.optString("text") } }
        return steps.joinToString("")
    }

    /** Posts the upload as multipart/form-data and returns the "text" field of the answer. */
    @Throws(ApiException::class)
    private fun multipart(
        p: Provider,
        url: String,
        key: String,
        a: Upload,
        fields: List<Pair<String, String>>,
    ): String {
        val sep = "meetingnotes${System.nanoTime()}"
        val head = buildString {
            for ((name, value) in fields)
                append("--", sep, "\r\nContent-Disposition: form-data; name=\"", name,
                    "\"\r\n\r\n").append(value).append("\r\n")
            append("--", sep, "\r\nContent-Disposition: form-data; name=\"file\"; ",
                "filename=\"", a.name, "\"\r\nContent-Type: ", a.mime, "\r\n\r\n")
        }.toByteArray()
        val tail = "\r\n--$sep--\r\n".toByteArray()
        val c = open(url, 120_000, "multipart/form-data; boundary=$sep")
        c.setRequestProperty("Authorization", "Bearer $key")
        val (code, body) = exchange(c, (head.size + a.length + tail.size)) { out ->
            out.write(head)
            a.stream.copyTo(out)
            out.write(tail)
        }
        if (code !in 200..299) fail(p.label, code, body)
        val j = body.runCatching { JSONObject(this) }.getOrNull()
            ?: throw ApiException(ApiException.Kind.RETRY, "${p.label} 回傳格式不對")
        return j.optString("text")
    }

    private fun postBase64(
        p: Provider,
        url: String,
        head: ByteArray,
        a: Upload,
        tail: ByteArray,
        auth: (HttpURLConnection) -> Unit,
    ): JSONObject {
        val base64Bytes = (a.length + 2) / 3 * 4
        val c = open(url, 120_000)
        auth(c)
        val (code, body) = exchange(c, (head.size + base64Bytes + tail.size)) { out ->
            out.write(head)
            writeBase64(a.stream, out)
            out.write(tail)
        }
        if (code !in 200..299) fail(p.label, code, body)
        return body.runCatching { JSONObject(this) }.getOrNull()
            ?: throw ApiException(ApiException.Kind.RETRY, "${p.label} 回傳格式不對")
    }

    private fun writeBase64(input: InputStream, out: OutputStream) {
        val buf = ByteArray(48 * 1024) // a multiple of 3, so only the last chunk is padded
        while (true) {
            var n = 0
            while (n < buf.size) {
                val read = input.read(buf, n, buf.size - n)
                if (read < 0) break
                n += read
            }
            if (n > 0) out.write(Base64.encode(buf, 0, n, Base64.NO_WRAP))
            if (n < buf.size) break
        }
    }

    // ---- Transcript cleanup ---------------------------------------------

    // A clause containing one of these is dropped.
    private val HALLUCINATIONS = listOf(
        "字幕", "Amara", "订阅", "訂閱",
        "点赞", "點贊", "谢谢观看", "謝謝觀看", "明镜",
    )
    private val HANGUL = Regex("[\\u1100-\\u11ff\\u3130-\\u318f\\uac00-\\ud7af]+")
    private val BROKEN = Regex("\\ufffd+")
    private val SPACE_BETWEEN_CJK = Regex("(?<=[$CJK\\u4e00-\\u9fff])\\s+(?=[$CJK\\u4e00-\\u9fff])")
    private val HALF_PUNCT = Regex("(?<=[\\u4e00-\\u9fff])[,?!:;]\\s*|[,?!:;]\\s*(?=[\\u4e00-\\u9fff])")
    private val HALF_PERIOD = Regex("(?<=[\\u4e00-\\u9fff])\\.\\s*")
    private val FULL = mapOf(',' to "，", '?' to "？", '!' to "！", ':' to "：", ';' to "；")
    private val COMMA_RUN = Regex("，(\\s*，)+")
    private val COMMA_BEFORE_END = Regex("，+(?=[$SENTENCE_STOPS])")
    private val SENTENCE_END = Regex("(?<=[$SENTENCE_STOPS])")
    // Full-width punctuation after which no comma is added.
    private const val CJK = "。？！，、；："
    private const val SENTENCE_STOPS = "。？！"
    private const val MAX_REPEAT_BLOCK = 8

    // Normalizes script and punctuation, then drops repeated sentences.
    internal fun cleanTranscript(text: String): String {
        var t = BROKEN.replace(text, "")
        t = HANGUL.replace(t, "")
        t = HALF_PUNCT.replace(t) { FULL.getValue(it.value.first()) }
        t = HALF_PERIOD.replace(t, "。")
        t = SPACE_BETWEEN_CJK.replace(t, "")
        t = COMMA_RUN.replace(t, "，")
        t = COMMA_BEFORE_END.replace(t, "")
        val seen = HashMap<String, Int>()
        val out = StringBuilder()
        // Sentences are keyed by their letters and digits only.
        var prevKey = ""
        for (raw in t.split(SENTENCE_END)) {
            val s = cleanSentence(raw.trim().trimStart(*SENTENCE_STOPS.toCharArray()))
            val key = s.filter { it.isLetterOrDigit() }
            if (key.isEmpty() || key == prevKey) continue
            val n = seen[key] ?: 0
            if (n >= 2) continue
            seen[key] = n + 1
            prevKey = key
            // Join with a comma unless the previous sentence already ends with a stop.
            if (out.isNotEmpty() && out.last() !in CJK) out.append('，')
            out.append(s)
        }
        return out.toString().trim()
    }

    private fun cleanSentence(sentence: String): String {
        if (sentence.isEmpty()) return sentence
        val stop = sentence.last().takeIf { it in SENTENCE_STOPS }
        val clauses = (stop?.let { sentence.dropLast(1) } ?: sentence)
            .split('，').map { it.trim() }
        val keep = clauses.filter { part ->
            part.any { it.isLetterOrDigit() } && HALLUCINATIONS.none { it in part }
        }
        // Drop a block of up to MAX_REPEAT_BLOCK clauses that repeats the block right
        // before it, until no such repeat is left.
        val written = ArrayList<String>()
        val seen = ArrayList<String>()
        for (clause in keep) {
            written.add(clause)
            seen.add(clause.filter { it.isLetterOrDigit() })
            var removed = true
            while (removed) {
                removed = false
                for (len in 1..MAX_REPEAT_BLOCK) {
                    if (2 * len > seen.size) break
                    var repeated = true
                    for (i in 0 until len) {
                        if (seen[seen.size - 2 * len + i] != seen[seen.size - len + i]) {
                            repeated = false
                            break
                        }
                    }
                    if (!repeated) continue
                    repeat(len) {
                        written.removeAt(written.lastIndex)
                        seen.removeAt(seen.lastIndex)
                    }
                    removed = true
                    break
                }
            }
        }
        if (written.isEmpty()) return ""
        return written.joinToString("，") + (stop?.toString() ?: "")
    }

    // ---- Summarization --------------------------------------------------

    private val SYSTEM_PROMPT =
        "\u4f60\u662f\u6703\u8b70\u8a18\u9304\u79d8\u66f8\u3002\u4f7f\u7528\u8005\u6703\u63d0\u4f9b\u4e00\u5834\u6703\u8b70\u7684\u8a9e\u97f3\u8fa8\u8b58\u9010\u5b57\u7a3f\uff08\u53ef\u80fd\u6709\u540c\u97f3\u932f\u5b57\u3001\u7c21\u9ad4\u5b57\u3001\u91cd\u8907\u6216\u65b7\u53e5\u932f\u8aa4\uff09\u3001\u5c08\u6709\u540d\u8a5e\u8868\u3001\u6703\u8b70\u6642\u9593\uff0c\u4ee5\u53ca\u8981\u586b\u5beb\u7684\u6703\u8b70\u8a18\u9304\u683c\u5f0f\u3002\n\u898f\u5247\uff1a\n1. \u4e00\u5f8b\u4f7f\u7528\u53f0\u7063\u7e41\u9ad4\u4e2d\u6587\u3002\n2. \u53ea\u6839\u64da\u9010\u5b57\u7a3f\u5167\u5bb9\uff0c\u4e0d\u8981\u634f\u9020\uff1b\u4e0d\u78ba\u5b9a\u7684\u5167\u5bb9\u5be7\u53ef\u4e0d\u5beb\u3002\n3. \u4f9d\u5c08\u6709\u540d\u8a5e\u8868\u6821\u6b63\u8fa8\u8b58\u932f\u8aa4\uff0c\u4f8b\u5982\u540c\u97f3\u5b57\u6216\u62c6\u932f\u7684\u8a5e\u3002\n4. \u4f9d <format> \u9010\u6bb5\u586b\u5beb\uff1a\u9010\u5b57\u7a3f\u6c92\u63d0\u5230\u7684\u6b04\u4f4d\u586b\u7a7a\u5b57\u4e32\uff0c\u6c92\u6709\u5167\u5bb9\u7684\u689d\u5217\u3001\u4e3b\u984c\u6216\u8868\u683c\u56de\u50b3\u7a7a\u9663\u5217\uff0c\u4e0d\u8981\u731c\u3002\n5. \u65e5\u671f\u3001\u6642\u9593\u53ef\u4ee5\u53c3\u8003 <meeting>\uff1b\u5730\u9ede\u3001\u51fa\u5e2d\u4eba\u54e1\u7b49\u9010\u5b57\u7a3f\u6c92\u63d0\u5230\u5c31\u7559\u7a7a\u3002\n6. \u5ffd\u7565\u8207\u6703\u8b70\u7121\u95dc\u7684\u96dc\u8a0a\uff0c\u4f8b\u5982\u5f71\u7247\u7247\u5c3e\u3001\u5b57\u5e55\u611f\u8b1d\u8a5e\u3001\u91cd\u8907\u7684\u7121\u610f\u7fa9\u53e5\u5b50\u3001\u6703\u524d\u6703\u5f8c\u7684\u9592\u804a\u3002\n7. \u7528\u6b63\u5f0f\u3001\u901a\u9806\u7684\u66f8\u9762\u8a9e\uff08\u516c\u53f8\u6703\u8b70\u7d00\u9304\u7684\u53e3\u543b\uff09\uff0c\u628a\u53e3\u8a9e\u6574\u7406\u6210\u5b8c\u6574\u7684\u53e5\u5b50\uff1b\u4fdd\u7559\u5177\u9ad4\u7684\u6578\u5b57\u3001\u91d1\u984d\u3001\u4eba\u540d\u3001\u55ae\u4f4d\u8207\u8209\u4f8b\u3002\n8. title \u7528 30 \u5b57\u4ee5\u5167\u6982\u62ec\u6703\u8b70\u4e3b\u984c\u3002"

    private val CONVERT_PROMPT =
        "\u4f60\u6703\u6536\u5230\u4e00\u4efd\u6703\u8b70\u8a18\u9304\u7684\u7bc4\u672c\u6216\u7bc4\u4f8b\uff08\u53ef\u80fd\u662f Word \u8f49\u51fa\u7684\u6587\u5b57\uff0c\u8868\u683c\u7684\u5132\u5b58\u683c\u7528\u300c\uff5c\u300d\u5206\u9694\uff09\u3002\u8acb\u6574\u7406\u51fa\u5b83\u7684\u6bb5\u843d\u7d50\u69cb\uff0c\u7d66\u6703\u8b70\u8a18\u9304 App \u7576\u7bc4\u672c\u3002\n- \u578b\u614b\uff1a\u6bb5\u843d\uff1d\u4e00\u6bb5\u6587\u5b57\uff1b\u689d\u5217\uff1d\u4e00\u689d\u4e00\u689d\u7684\u6e05\u55ae\uff1b\u4e3b\u984c\uff1d\u597d\u5e7e\u500b\u5c0f\u7bc0\uff0c\u6bcf\u500b\u5c0f\u7bc0\u6709\u81ea\u5df1\u7684\u6a19\u984c\u548c\u4e00\u6bb5\u4ee5\u4e0a\u7684\u5167\u5bb9\uff08\u4f8b\u5982\u300c\u6703\u8b70\u91cd\u9ede\u300d\u5e95\u4e0b\u7684 1. 2. 3.\uff0c\u6216\u6bcf\u500b\u4e3b\u984c\u5404\u6709\u8aaa\u660e\u3001\u91cd\u9ede\u3001\u5206\u6790\uff09\uff1b\u8868\u683c\uff1d\u6709\u56fa\u5b9a\u6b04\u540d\u3001\u53ef\u4ee5\u6709\u5f88\u591a\u5217\uff08\u4f8b\u5982\u5f85\u8fa6\uff1a\u4e8b\u9805\u3001\u8ca0\u8cac\u4eba\u3001\u671f\u9650\uff09\uff1b\u6b04\u4f4d\uff1d\u53ea\u6709\u4e00\u7d44\u7684\u8cc7\u6599\uff08\u4f8b\u5982\u6703\u8b70\u540d\u7a31\u3001\u65e5\u671f\u3001\u5730\u9ede\u3001\u4e3b\u6301\u4eba\uff09\u3002\n- \u53ea\u63cf\u8ff0\u7d50\u69cb\uff0c\u4e0d\u8981\u6284\u7bc4\u4f8b\u88e1\u7684\u5167\u5bb9\u3002\u6bb5\u843d\u3001\u689d\u5217\u3001\u4e3b\u984c\u7684 columns \u7d66\u7a7a\u9663\u5217\uff1b\u4e3b\u984c\u7684 hint \u5beb\u6bcf\u500b\u5c0f\u7bc0\u8a72\u5305\u542b\u4ec0\u9ebc\u3002\n- hint \u5beb\u9019\u6bb5\u8a72\u5beb\u4ec0\u9ebc\uff0c\u4e00\u53e5\u8a71\uff0c\u53ef\u4ee5\u662f\u7a7a\u5b57\u4e32\u3002\n- \u7167\u6587\u4ef6\u7684\u9806\u5e8f\uff0c\u6700\u591a 12 \u6bb5\uff0c\u6bcf\u6bb5\u6700\u591a 8 \u500b\u6b04\u540d\u3002"

    @Throws(ApiException::class)
    fun summarize(
        s: Settings,
        transcript: String,
        glossary: List<String>,
        template: Template,
        meeting: String,
    ): Minutes {
        // Fall back to the default template when this one has no sections.
        val sections = Templates.parse(template.spec).sections
            .ifEmpty { Templates.parse(Templates.DEFAULT_SPEC).sections }
        val user = buildString {
            if (glossary.isNotEmpty())
                append("<glossary>\n").append(glossary.joinToString("\n")).append("\n</glossary>\n\n")
            append("<meeting>\n").append(meeting).append("\n</meeting>\n\n<format>\n")
            append(Templates.describe(sections)).append("\n</format>\n\n<transcript>\n")
            append(transcript).append("\n</transcript>")
        }
        val model = s.llmModel()
        val j = structured(s, SYSTEM_PROMPT, user, Templates.schema(sections), 16_000, 600_000, "會議記錄")
        val title = j.optString("title").trim()
        return Minutes(title, Templates.read(sections, j), template.name, model, System.currentTimeMillis())
    }

    @Throws(ApiException::class)
    fun convertTemplate(s: Settings, document: String): Template {
        val user = "<document>\n" + document.take(20_000) + "\n</document>"
        val j = structured(s, CONVERT_PROMPT, user, JSONObject(Templates.CONVERT_SCHEMA), 4_000,
            120_000, "範本")
        val tpl = Templates.fromConverted(j)
        if (Templates.parse(tpl.spec).sections.isEmpty())
            throw ApiException(ApiException.Kind.FATAL, "看不出這份文件的段落結構，請改用「新增範本」自己寫")
        return tpl
    }

    @Throws(ApiException::class)
    fun testSummarize(s: Settings) {
        ask(s, null, "測試", null, 16, 30_000, "連線測試")
    }

    /** Asks for an answer in the given schema and parses it as a JSON object. */
    @Throws(ApiException::class)
    private fun structured(
        s: Settings,
        system: String,
        user: String,
        schema: JSONObject,
        maxTokens: Int,
        readTimeoutMs: Int,
        what: String,
    ): JSONObject {
        val text = ask(s, system, user, schema, maxTokens, readTimeoutMs, what)
        return text.runCatching { JSONObject(this) }.getOrNull()
            ?: throw ApiException(
                ApiException.Kind.FATAL,
                "${s.llmProvider.label} 回傳的格式不對，請重新產生",
            )
    }

    @Throws(ApiException::class)
    private fun ask(
        s: Settings,
        system: String?,
        user: String,
        schema: JSONObject?,
        maxTokens: Int,
        readTimeoutMs: Int,
        what: String,
    ): String {
        val provider = s.llmProvider
        val key = s.key(provider)
        val model = s.llmModel(provider)
        checkSecret(provider.label, key)
        if (!Settings.isValidModel(model))
            throw ApiException(ApiException.Kind.AUTH, "${provider.label} 的模型名稱不對，請到設定修改")
        return when (provider) {
            Provider.CLAUDE ->
                claudeAsk(key, model, system, user, schema, maxTokens, readTimeoutMs, what)
            Provider.GEMINI -> gemini(key, model, system, user, schema, readTimeoutMs, what)
            Provider.OPENAI -> responses(
                provider, "$OPENAI/responses", key, model, system, user, schema, readTimeoutMs, what,
            )
            Provider.GROQ -> chat(
                provider, "$GROQ/chat/completions", key, model, system, user, schema, readTimeoutMs,
                what,
            )
            Provider.GROK -> responses(
                provider, "$XAI/responses", key, model, system, user, schema, readTimeoutMs, what,
            )
            Provider.CLOUDFLARE -> throw ApiException(
                ApiException.Kind.AUTH,
                "Cloudflare 在這裡只拿來轉文字，整理請到設定選別家",
            )
        }
    }

    @Throws(ApiException::class)
    private fun claudeAsk(
        key: String,
        model: String,
        system: String?,
        user: String,
        schema: JSONObject?,
        maxTokens: Int,
        readTimeoutMs: Int,
        what: String,
    ): String {
        val body = JSONObject()
            .put("model", model)
            .put("max_tokens", maxTokens)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", user)))
        system?.let { body.put("system", it) }
        schema?.let {
            body.put("output_config", JSONObject().put(
                "format", JSONObject().put("type", "json_schema").put("schema", it)))
        }

        val j = postJson(Provider.CLAUDE, CLAUDE_URL, body, readTimeoutMs) { c ->
            c.setRequestProperty("x-api-key", key)
            c.setRequestProperty("anthropic-version", CLAUDE_VERSION)
        }
        if (schema == null) return ""

        when (j.optString("stop_reason")) {
            "max_tokens" -> throw ApiException(
                ApiException.Kind.FATAL, "${what}太長被截斷，可改用 Sonnet 再產生一次",
            )
            "refusal" -> throw ApiException(
                ApiException.Kind.FATAL, "Claude 拒絕處理這段內容",
            )
            "model_context_window_exceeded" -> throw ApiException(
                ApiException.Kind.FATAL, "內容太長，超過模型能處理的長度",
            )
        }
        // The text block is found by its type, not its position.
        return j.optJSONArray("content").objects()
            .firstOrNull { it.optString("type") == "text" }
            ?.optString("text")
            ?: throw ApiException(ApiException.Kind.FATAL, "Claude 沒有回傳內容")
    }

    /** Responses API, used for both OpenAI and xAI. */
    @Throws(ApiException::class)
    private fun responses(
        p: Provider,
        url: String,
        key: String,
        model: String,
        system: String?,
        user: String,
        schema: JSONObject?,
        readTimeoutMs: Int,
        what: String,
    ): String {
        val input = JSONArray()
        system?.let { input.put(JSONObject().put("role", "system").put("content", it)) }
        input.put(JSONObject().put("role", "user").put("content", user))
        val body = JSONObject().put("model", model).put("input", input)
        schema?.let {
            body.put("text", JSONObject().put("format", JSONObject()
                .put("type", "json_schema").put("name", "result").put("schema", it)
                .put("strict", true)))
        }
        // Ask OpenAI not to store the response.
        if (p == Provider.OPENAI) body.put("store", false)

        val j = postJson(p, url, body, readTimeoutMs) { c ->
            c.setRequestProperty("Authorization", "Bearer $key")
        }
        if (schema == null) return ""

        if (j.optString("status") == "incomplete") {
            val reason = j.optJSONObject("incomplete_details")?.optString("reason") ?: ""
            throw ApiException(ApiException.Kind.FATAL,
                if (reason == "max_output_tokens") what + "太長被截斷"
                else p.label + " 沒有完成（" + reason + "）")
        }
        val parts = j.optJSONArray("output").objects()
            .filter { it.optString("type") == "message" }
            .flatMap { it.optJSONArray("content").objects() }
        if (parts.any { it.optString("type") == "refusal" }) {
            throw ApiException(ApiException.Kind.FATAL, "${p.label} 拒絕處理這段內容")
        }
        val text = parts.filter { it.optString("type") == "output_text" }
            .joinToString("") { it.optString("text") }
        if (text.isEmpty())
            throw ApiException(ApiException.Kind.FATAL, "${p.label} 沒有回傳內容")
        return text
    }

    @Throws(ApiException::class)
    private fun chat(
        p: Provider,
        url: String,
        key: String,
        model: String,
        system: String?,
        user: String,
        schema: JSONObject?,
        readTimeoutMs: Int,
        what: String,
    ): String {
        val messages = JSONArray()
        system?.let { messages.put(JSONObject().put("role", "system").put("content", it)) }
        messages.put(JSONObject().put("role", "user").put("content", user))
        val body = JSONObject().put("model", model).put("messages", messages)
        schema?.let {
            body.put("response_format", JSONObject().put("type", "json_schema")
                .put("json_schema", JSONObject().put("name", "result")
                    .put("strict", true)
                    .put("schema", it)))
        }

        val j = postJson(p, url, body, readTimeoutMs) { c ->
            c.setRequestProperty("Authorization", "Bearer $key")
        }
        if (schema == null) return ""

        val choice = j.optJSONArray("choices").objects().firstOrNull()
            ?: throw ApiException(ApiException.Kind.FATAL, "${p.label} 沒有回傳內容")
        when (choice.optString("finish_reason")) {
            "length" -> throw ApiException(ApiException.Kind.FATAL, what + "太長被截斷")
            "content_filter" -> throw ApiException(ApiException.Kind.FATAL, "${p.label} 拒絕處理這段內容")
        }
        return choice.optJSONObject("message")?.optString("content").orEmpty().ifEmpty {
            throw ApiException(ApiException.Kind.FATAL, "${p.label} 沒有回傳內容")
        }
    }

    @Throws(ApiException::class)
    private fun gemini(
        key: String,
        model: String,
        system: String?,
        user: String,
        schema: JSONObject?,
        readTimeoutMs: Int,
        what: String,
    ): String {
        val body = JSONObject().put(
            "contents", JSONArray().put(
                JSONObject().put("role", "user")
                    .put("parts", JSONArray().put(JSONObject().put("text", user)))))
        system?.let {
            body.put("systemInstruction",
                JSONObject().put("parts", JSONArray().put(JSONObject().put("text", it))))
        }
        schema?.let {
            body.put("generationConfig", JSONObject().put("responseFormat", JSONObject()
                .put("text", JSONObject()
                    .put("mimeType", "application/json").put("schema", it))))
        }

        val url = "$GEMINI/models/$model:generateContent"
        val j = postJson(Provider.GEMINI, url, body, readTimeoutMs) { c ->
            c.setRequestProperty("x-goog-api-key", key)
        }
        if (schema == null) return ""

        j.optJSONObject("promptFeedback")?.optString("blockReason").orEmpty().takeIf { it.isNotEmpty() }?.let {
            throw ApiException(ApiException.Kind.FATAL, "Gemini 拒絕處理這段內容（" + it + "）")
        }
        val candidate = j.optJSONArray("candidates").objects().firstOrNull()
            ?: throw ApiException(ApiException.Kind.FATAL, "Gemini 沒有回傳內容")
        when (candidate.optString("finishReason")) {
            "MAX_TOKENS" -> throw ApiException(ApiException.Kind.FATAL, what + "太長被截斷")
            "SAFETY", "BLOCKLIST", "SPII", "RECITATION", "PROHIBITED_CONTENT" ->
                throw ApiException(ApiException.Kind.FATAL, "Gemini 拒絕處理這段內容")
        }
        // Thought parts are not part of the answer.
        return candidate.optJSONObject("content")?.optJSONArray("parts").objects()
            .filter { !it.optBoolean("thought") }
            .joinToString("") { it.optString("text") }
            .ifEmpty {
                throw ApiException(ApiException.Kind.FATAL, "Gemini 沒有回傳內容")
            }
    }

    // ---- HTTP -----------------------------------------------------------

    /** Rejects a key with any character outside printable ASCII. */
    private fun checkSecret(service: String, key: String) {
        for (i in key.indices) {
            if (key[i].code !in 0x21..0x7e)
                throw ApiException(ApiException.Kind.AUTH, "$service 金鑰裡有不合法的字元，請到設定重新貼上")
        }
    }

    private fun postJson(
        p: Provider,
        url: String,
        body: JSONObject,
        readTimeoutMs: Int,
        auth: (HttpURLConnection) -> Unit,
    ): JSONObject {
        val bytes = body.toString().toByteArray()
        val c = open(url, readTimeoutMs)
        auth(c)
        val (code, text) = exchange(c, bytes.size.toLong()) { it.write(bytes) }

        if (code !in 200..299) fail(p.label, code, text)
        return text.runCatching { JSONObject(this) }.getOrNull()
            ?: throw ApiException(ApiException.Kind.RETRY, "${p.label} 回傳格式不對")
    }

    private fun open(url: String, readTimeoutMs: Int, contentType: String = "application/json; charset=utf-8"):
            HttpURLConnection =
        (URL(System.getProperty("meetingnotes.api")?.let { url.replaceFirst(HOST, it) } ?: url)
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            useCaches = false
            connectTimeout = 15_000
            readTimeout = readTimeoutMs
            setRequestProperty("Content-Type", contentType)
        }

    // The scheme and host that the meetingnotes.api property replaces.
    private val HOST = Regex("^https://[^/]+")

    /**
     * Sends the body and returns the status code with the response text. The connection
     * is always disconnected afterwards.
     */
    private fun exchange(
        c: HttpURLConnection,
        length: Long,
        write: (OutputStream) -> Unit,
    ): Pair<Int, String> {
        return try {
            c.setFixedLengthStreamingMode(length)
            c.outputStream.use(write)
            val code = c.responseCode // finishes sending the body and receives the headers
            val text = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            code to text
        } catch (e: HttpRetryException) {
            // A streamed body cannot be sent again, so only the status is known.
            e.responseCode() to ""
        } finally {
            c.disconnect()
        }
    }

    private class Upload(val name: String, val length: Long, val stream: InputStream) {
        val mime get() = if (name.endsWith(".wav")) "audio/wav" else "audio/m4a"
    }

    private fun fail(service: String, code: Int, body: String): Nothing {
        val authError = code == 401 || code == 400 && BAD_KEY.containsMatchIn(body)
        val tooLong = (code == 413 || code == 429) && body.contains("Request too large", true)
        // No detail is shown for key and size errors.
        val detail = if (authError || tooLong) "" else errorDetail(body)
        val kind = when {
            tooLong -> ApiException.Kind.FATAL
            authError -> ApiException.Kind.AUTH
            code == 403 || code == 404 -> ApiException.Kind.AUTH
            code == 408 || code == 429 || code >= 500 -> ApiException.Kind.RETRY
            else -> ApiException.Kind.FATAL
        }
        val msg = when {
            authError && service == Provider.CLOUDFLARE.label ->
                "Cloudflare 權杖或帳號 ID 不對（$code），請到設定檢查"
            authError -> service + " 金鑰不對（" + code + "），請到設定重新貼上"
            code == 403 -> "$service 沒有權限（403）"
            code == 404 -> "$service 找不到這個模型或網址（404），請到設定檢查模型名稱"
            tooLong -> "$service：這次的內容超過帳號每分鐘的用量上限（$code），請升級方案或改用別家"
            code == 413 -> "$service：資料太大（413）"
            code == 429 -> "$service 請求太頻繁或額度用完，稍後自動重試"
            code == 529 -> "$service 目前太忙，稍後自動重試"
            else -> service + " 發生錯誤（" + code + "）"
        }
        throw ApiException(kind, if (detail.isNotBlank()) msg + "：" + detail else msg)
    }

    /** Pulls the error message out of a JSON error body, at most 200 characters. */
    private fun errorDetail(body: String): String {
        val trimmed = body.trim()
        // Some services answer with an array of error objects.
        val json = trimmed.runCatching {
            if (startsWith("[")) JSONArray(this).getJSONObject(0) else JSONObject(this)
        }.getOrNull() ?: return ""
        val msg = json.optJSONObject("error")?.optString("message")
            ?: json.optJSONArray("errors").objects().firstOrNull()?.optString("message")
            // A top-level "error" may be a plain string.
            ?: json.optString("error").takeIf { it.isNotEmpty() }
            ?: json.optString("message")
        return msg.orEmpty().take(200)
    }

    // Error texts that mean the key itself is wrong.
    private val BAD_KEY =
        Regex("""API_KEY_INVALID|API key not valid|Incorrect API key|invalid_api_key""",
            RegexOption.IGNORE_CASE)
}
