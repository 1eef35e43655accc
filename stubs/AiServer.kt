/*
 * Stand-in for the AI providers (Cloudflare, Claude, OpenAI, Gemini, xAI, Groq): an HTTP server on
 * loopback answering each wire format as Api sends it, every answer computed from the request.
 * start() points Api at it through the property meetingnotes.api.
 */
package com.c520.meetingnotes

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.log10
import kotlin.math.sqrt

class AiServer(val key: String) {
    /** 收到的請求：multipart 的欄位（檔案除外）或 JSON。 */
    class Req(val path: String, val fields: List<Pair<String, String>>, val json: JSONObject?)

    val requests = CopyOnWriteArrayList<Req>()
    private lateinit var server: HttpServer
    val port: Int get() = server.address.port
    private var fails = 0
    private var failCode = 0
    private var failMsg = ""

    fun start(): AiServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { x -> try { handle(x) } finally { x.close() } }
        server.start()
        System.setProperty("meetingnotes.api", "http://127.0.0.1:$port")
        return this
    }

    fun stop() {
        server.stop(0)
        System.clearProperty("meetingnotes.api")
    }

    /** 接下來 times 個請求都回 code，內容是該家的錯誤格式。 */
    @Synchronized
    fun failNext(code: Int, times: Int = 1, message: String = "The server had an error") {
        failCode = code; fails = times; failMsg = message
    }

    @Synchronized
    private fun fault(): Pair<Int, String>? = if (fails > 0) { fails--; failCode to failMsg } else null

    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
    private fun arr(vararg v: Any) = JSONArray().apply { v.forEach { put(it) } }
    private fun JSONObject.at(vararg keys: String) = keys.fold(this as JSONObject?) { o, k -> o?.optJSONObject(k) }

    private fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        val body = x.requestBody.readBytes()
        val h = x.requestHeaders
        val bearer = h.getFirst("Authorization")?.removePrefix("Bearer ")
        val (style, given) = when {
            path.endsWith("/messages") -> "claude" to h.getFirst("x-api-key")
            path.startsWith("/v1beta/") -> "gemini" to h.getFirst("x-goog-api-key")
            "/ai/run/" in path -> "cloudflare" to bearer
            else -> "openai" to bearer
        }
        val form = if (path.endsWith("/audio/transcriptions")) multipart(body, h.getFirst("Content-Type")) else null
        val j = if (form == null) JSONObject(String(body)) else null
        requests += Req(path, form?.first.orEmpty(), j)
        val bad = fault() ?: if (given != key) 401 to null else null
        val out = when {
            bad != null -> error(style, bad.first, bad.second)
            form != null -> obj("text" to transcript(form.second, form.first
                .filter { it.first == "keywords[]" || it.first == "keyterm" }.map { it.second } +
                promptTerms(form.first.find { it.first == "prompt" }?.second)))
            style == "cloudflare" -> obj("success" to true, "result" to obj("text" to
                transcript(b64(j!!.getString("audio")), promptTerms(j.optString("initial_prompt")))))
            path.endsWith("/interactions") -> obj("outputs" to arr(obj("type" to "text", "text" to transcript(
                b64(j!!.getJSONArray("input").getJSONObject(0).getString("data")),
                j.at("generation_config", "transcription_config")?.optJSONArray("custom_vocabulary").strings()))))
            else -> llm(path, j!!)
        }
        val bytes = out.toString().toByteArray()
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(bad?.first ?: 200, bytes.size.toLong())
        x.responseBody.write(bytes)
    }

    // message 為 null 是金鑰不對。
    private fun error(style: String, code: Int, message: String?): JSONObject {
        val k = when (code) { 401 -> 0; 429 -> 1; in 400..499 -> 2; else -> 3 }
        return when (style) {
            "claude" -> obj("type" to "error", "error" to obj("type" to
                listOf("authentication_error", "rate_limit_error", "invalid_request_error", "api_error")[k],
                "message" to (message ?: "invalid x-api-key")))
            "gemini" -> obj("error" to obj("code" to code,
                "status" to listOf("UNAUTHENTICATED", "RESOURCE_EXHAUSTED", "INVALID_ARGUMENT", "INTERNAL")[k],
                "message" to (message ?: "API key not valid. Please pass a valid API key.")))
            "cloudflare" -> obj("success" to false, "errors" to arr(obj("code" to (if (message == null) 10000 else code),
                "message" to (message ?: "Authentication error"))))
            else -> obj("error" to obj("message" to (message ?: "Incorrect API key provided"),
                "type" to (if (code >= 500) "server_error" else "invalid_request_error"),
                "code" to (if (message == null) "invalid_api_key" else JSONObject.NULL)))
        }
    }

    private fun multipart(body: ByteArray, type: String): Pair<List<Pair<String, String>>, ByteArray> {
        var file = ByteArray(0)
        val fields = String(body, Charsets.ISO_8859_1).split("--" + type.substringAfter("boundary=")).mapNotNull {
            val head = it.substringBefore("\r\n\r\n", "")
            val name = NAME.find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val value = it.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            if ("filename=" in head) { file = value; null } else name to String(value)
        }
        return fields to file
    }

    private fun b64(s: String) = Base64.getDecoder().decode(s)

    // Pipeline 提示裡「會出現的名詞:」後、「。」前的名詞。
    private fun promptTerms(p: String?) =
        p?.substringAfter("會出現的名詞:", "")?.substringBefore("。")?.split("、").orEmpty().filter { it.isNotBlank() }

    /** WAV 或裸 PCM（Robolectric 的 MediaMuxer 寫出的 .m4a 就是）裡有聲音的段落。 */
    private fun transcript(audio: ByteArray, terms: List<String>): String {
        val head = String(audio, 0, minOf(audio.size, 1024), Charsets.ISO_8859_1)
        val wav = head.startsWith("RIFF")
        val b = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN)
        val d = if (wav) head.indexOf("data", 12) + 8 else 0
        val rate = if (wav) b.getInt(head.indexOf("fmt ") + 12) else 16_000
        val s = ShortArray((if (wav) minOf(b.getInt(d - 4), audio.size - d) else audio.size) / 2) { b.getShort(d + it * 2) }
        fun power(r: IntRange) = r.sumOf { s[it].toDouble() * s[it] } / (r.last - r.first + 1)
        // 每 100 毫秒一格，均方根 200 以上算有聲音。
        val f = rate / 10
        val loud = (0 until s.size / f).map { power(it * f until (it + 1) * f) >= 200.0 * 200 }
        val spans = ArrayList<IntRange>()
        var a = -1
        for (k in 0..loud.size) {
            if (k < loud.size && loud[k]) { if (a < 0) a = k } else if (a >= 0) { spans += a * f until k * f; a = -1 }
        }
        if (spans.isEmpty()) return ""
        return "录音长 ${sec(s.size * 1000L / rate)} 秒,听到 ${spans.size} 段声音." +
            spans.mapIndexed { n, r ->
                "第 ${n + 1} 段从 ${sec(r.first * 1000L / rate)} 秒到 ${sec((r.last + 1) * 1000L / rate)} 秒," +
                    "音量 ${(20 * log10(sqrt(power(r)) / 32768)).toInt()} 分贝" +
                    terms.distinct().filterIndexed { i, _ -> i % spans.size == n }.joinToString("") { ",提到 $it" } + "."
            }.joinToString("")
    }

    private fun sec(ms: Long) = String.format(Locale.ROOT, "%.1f", ms / 1000.0)

    private fun llm(path: String, j: JSONObject): JSONObject {
        val api = path.substringAfterLast('/')
        fun last(k: String) = j.getJSONArray(k).let { it.getJSONObject(it.length() - 1) }
        val (user, format) = when (api) {
            "messages" -> last("messages").getString("content") to j.at("output_config", "format")
            "responses" -> last("input").getString("content") to j.at("text", "format")
            "completions" -> last("messages").getString("content") to j.at("response_format", "json_schema")
            else -> last("contents").getJSONArray("parts").getJSONObject(0).getString("text") to
                j.at("generationConfig", "responseFormat", "text")
        }
        val schema = format?.optJSONObject("schema")
        val text = when {
            schema == null -> user
            user.startsWith("<document>") -> convert(tag(user, "document")).toString()
            else -> fill(schema, "", Said(user)).toString()
        }
        return when (api) {
            "messages" -> obj("content" to arr(obj("type" to "text", "text" to text)), "stop_reason" to "end_turn")
            "responses" -> obj("status" to "completed", "output" to arr(obj("type" to "message",
                "content" to arr(obj("type" to "output_text", "text" to text)))))
            "completions" -> obj("choices" to arr(obj("message" to obj("content" to text), "finish_reason" to "stop")))
            else -> obj("candidates" to arr(obj("content" to obj("parts" to arr(obj("text" to text))),
                "finishReason" to "STOP")))
        }
    }

    private fun tag(u: String, t: String) = u.substringAfter("<$t>\n", "").substringBefore("\n</$t>")

    /** 提示裡逐字稿的句子（去掉時間）。 */
    private inner class Said(u: String) {
        val meeting = tag(u, "meeting")
        val sentences = tag(u, "transcript").lines().map { it.replace(STAMP, "") }
            .flatMap { it.split(STOP) }.map { it.trim() }.filter { it.any(Char::isLetterOrDigit) }
    }

    /** title 取第一句，字串取前幾句，陣列一句一項，欄位物件找「名稱：值」。 */
    private fun fill(s: JSONObject, name: String, t: Said): Any {
        val e = s.optJSONArray("enum")
        if (e != null) return e.strings().firstOrNull { v -> t.sentences.any { v in it } } ?: e.get(0)
        return when (s.optString("type")) {
            "object" -> JSONObject().also { o ->
                for (k in s.optJSONArray("required").strings()) {
                    val c = s.getJSONObject("properties").getJSONObject(k)
                    val leaf = c.optString("type") == "string" && name.isNotEmpty()
                    o.put(k, if (leaf) field(c.optString("description", k), t) else fill(c, k, t))
                }
            }
            "array" -> JSONArray().also { a ->
                val item = s.getJSONObject("items")
                t.sentences.forEach { a.put(if (item.optString("type") == "object") row(item, it, t) else it) }
            }
            else -> if (name == "title") t.sentences.firstOrNull().orEmpty().trimEnd(*ENDS).take(30)
            else t.sentences.take(5).joinToString("")
        }
    }

    // 一句切成子句依序填各欄，最後一欄拿剩下的。
    private fun row(s: JSONObject, sentence: String, t: Said): JSONObject {
        val keys = s.optJSONArray("required").strings()
        val parts = sentence.trimEnd(*ENDS).split(CLAUSE).map { it.trim() }.filter { it.isNotEmpty() }
        return JSONObject().also { o ->
            keys.forEachIndexed { i, k ->
                val c = s.getJSONObject("properties").getJSONObject(k)
                o.put(k, when {
                    c.optString("type") != "string" -> fill(c, k, t)
                    i < keys.size - 1 -> parts.getOrElse(i) { "" }
                    else -> parts.drop(i).joinToString("，")
                })
            }
        }
    }

    // 欄位：逐字稿裡「名稱：值」的值；沒說到的日期從 <meeting> 取。
    private fun field(label: String, t: Said): String {
        if (t.sentences.isEmpty()) return ""
        t.sentences.firstOrNull { label in it }?.let {
            return it.substringAfter(label).trimStart('：', ':', '是', '為', ' ').split(CLAUSE)[0].trimEnd(*ENDS)
        }
        return if ("日期" in label) DATE.find(t.meeting)?.value.orEmpty() else ""
    }

    /** 短行是標題，有「｜」是表格，「名稱：」是欄位，編號開頭是條列，其他是段落。 */
    private fun convert(doc: String): JSONObject {
        var lines = doc.lines().map { it.trim() }.filter { it.isNotEmpty() }
        fun heading(l: String) = l.length <= 15 && !BAR.containsMatchIn(l) && l.last() !in "。.！!？?，,；;"
        val name = lines.firstOrNull()?.takeIf { lines.size > 1 && heading(it) && !LABEL.matches(it) }.orEmpty()
        if (name.isNotEmpty()) lines = lines.drop(1)
        val out = JSONArray()
        var head: String? = null
        var cur = ""
        fun add(type: String, cols: List<String> = emptyList()) {
            out.put(obj("name" to (head ?: "$type${out.length() + 1}"), "type" to type,
                "columns" to JSONArray(cols), "hint" to ""))
            cur = type; head = null
        }
        fun open(type: String) = cur == type && head == null
        lines.forEachIndexed { i, l ->
            val label = LABEL.find(l)?.groupValues
            val isField = label != null &&
                (label[2].isNotBlank() || open("欄位") || lines.getOrNull(i + 1)?.let(LABEL::matches) == true)
            when {
                BAR.containsMatchIn(l) -> if (!open("表格")) add("表格", l.split(BAR).map { it.trim() })
                isField -> if (open("欄位")) out.getJSONObject(out.length() - 1).getJSONArray("columns").put(label!![1])
                    else add("欄位", listOf(label!![1]))
                LIST.containsMatchIn(l) -> if (!open("條列")) add("條列")
                heading(l) || label != null -> { if (head != null) add("段落"); head = l.trimEnd('：', ':') }
                else -> if (!open("段落")) add("段落")
            }
        }
        if (head != null) add("段落")
        return obj("name" to name, "sections" to out)
    }

    private companion object {
        val NAME = Regex("name=\"([^\"]*)\"")
        val STAMP = Regex("^\\[[\\d:]+]")
        val STOP = Regex("(?<=[。！？!?])|(?<=\\.)(?!\\d)")
        val CLAUSE = Regex("[，,；;：:]")
        val ENDS = charArrayOf('。', '！', '？', '.', '!', '?')
        val DATE = Regex("\\d{4}年\\d{1,2}月\\d{1,2}日")
        val BAR = Regex("[｜|]")
        val LABEL = Regex("^([^：:｜|]{1,10})[：:](.*)$")
        val LIST = Regex("^([-•・*●]|\\d+[.、)）]|[（(]?[一二三四五六七八九十]+[、)）])")
    }
}
