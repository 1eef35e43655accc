/*
 * Converts meeting-summary templates between a text spec (one section per line) and
 * TemplateSection lists, and builds the JSON schemas and prompt text used to ask the AI for
 * minutes or for a template. parse checks each spec line and returns the sections together with
 * per-line error messages. format writes sections back in the same syntax, which lets
 * fromConverted clean up an AI-produced template and store it as spec text. schema, describe and
 * read share one naming rule: section i is "s$i" and column k is "c$k", so read must receive the
 * same section list, in the same order, that schema was built from.
 */
package com.c520.meetingnotes

import org.json.JSONArray
import org.json.JSONObject

/**
 * 摘要範本的文字格式。一行一段，欄位用「｜」分隔。
 *
 *   段落名稱｜類型：欄位1、欄位2｜這段要寫什麼
 */
object Templates {
    /**
     * parse reports an error when these limits are exceeded, while fromConverted silently
     * truncates to them; MAX_HINT is truncation-only in both.
     */
    const val MAX_SECTIONS = 12
    const val MAX_COLUMNS = 8
    const val MAX_NAME = 20
    private const val MAX_HINT = 200
    const val DEFAULT_NAME = "一般會議"

    val DEFAULT_SPEC = """
        會議資訊｜欄位：會議名稱、日期、地點、主持人、出席人員
        摘要｜段落｜3 到 5 句的重點
        討論事項｜表格：案由、說明、結論
        決議事項｜條列
        待辦事項｜表格：事項、負責人、期限｜沒提到負責人或期限就留空
        未決事項｜條列
    """.trimIndent()

    /**
     * The template stores the spec text itself, so the default goes through parse like any
     * user-edited spec.
     */
    val DEFAULT = Template(DEFAULT_NAME, DEFAULT_SPEC)

    /**
     * Sections are returned even when errors is non-empty, including the valid lines of a partly
     * broken spec.
     */
    class Parsed(val sections: List<TemplateSection>, val errors: List<String>)

    /**
     * Several words map to the same type; lookup is an exact match on the trimmed text, used by
     * both parse and fromConverted.
     */
    private val TYPES = mapOf(
        "段落" to SectionType.TEXT, "文字" to SectionType.TEXT,
        "條列" to SectionType.LIST, "清單" to SectionType.LIST, "列表" to SectionType.LIST,
        "表格" to SectionType.TABLE,
        "欄位" to SectionType.FIELDS,
        "主題" to SectionType.TOPICS, "子題" to SectionType.TOPICS,
    )

    /** 分主題的欄位固定是兩欄：標題、內容。 */
    val TOPIC_COLUMNS = listOf("標題", "內容")

    /**
     * Both fullwidth and ASCII forms are accepted, so specs typed with either keyboard parse the
     * same way.
     */
    private val BAR = Regex("[｜|]")
    private val COLON = Regex("[：:]")

    /** 欄名之間的分隔符：「、」「，」「,」「／」「/」。 */
    private val LIST_SEP = Regex("[、，,／/]")

    /** 把檔案轉成範本時，要 AI 回傳的 JSON schema。 */
    val CONVERT_SCHEMA = """
        {
          "type": "object",
          "properties": {
            "name": {"type": "string", "description": "範本名稱，10 字以內"},
            "sections": {
              "type": "array",
              "items": {
                "type": "object",
                "properties": {
                  "name": {"type": "string", "description": "段落名稱"},
                  "type": {"type": "string", "enum": ["段落", "條列", "主題", "表格", "欄位"]},
                  "columns": {"type": "array", "items": {"type": "string"}, "description": "表格的欄名或欄位的項目；段落、條列、主題給空陣列"},
                  "hint": {"type": "string", "description": "這段要寫什麼，一句話，可空字串"}
                },
                "required": ["name", "type", "columns", "hint"],
                "additionalProperties": false
              }
            }
          },
          "required": ["name", "sections"],
          "additionalProperties": false
        }
    """.trimIndent()

    /** 解析失敗時 errors 不是空的，呼叫端不能用 null 判斷成敗。 */
    fun parse(spec: String): Parsed {
        val sections = ArrayList<TemplateSection>()
        val errors = ArrayList<String>()
        // Example: "待辦事項｜表格：事項、負責人、期限｜留空" gives name 待辦事項, type TABLE, three columns and hint 留空.
        spec.lines().forEachIndexed { i, raw ->
            val n = i + 1
            val line = raw.trim()
            // Skipped lines still advance n, so error messages point at the real line in the
            // editor.
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            val where = "第 $n 行"
            val parts = line.split(BAR).map { it.trim() }
            val name = parts[0]
            // The limit of 2 splits only at the first colon, so any later colon stays inside the
            // column text.
            val label = COLON.split(parts.getOrNull(1) ?: "", 2)
            val typeName = label[0].trim()
            // A line with no second field, such as "決議事項", becomes TEXT; an unknown word yields
            // null, which is reported below.
            val type = if (typeName.isEmpty()) SectionType.TEXT else TYPES[typeName]
            val cols = (label.getOrNull(1) ?: "")
                .split(LIST_SEP).map { it.trim() }.filter { it.isNotEmpty() }

            // Checks run in order and the first match wins, so each bad line produces exactly one
            // error.
            val bad: String? = when {
                name.isEmpty() -> "缺少段落名稱"
                name.length > MAX_NAME -> "段落名稱太長（最多 $MAX_NAME 字）"
                type == null -> "不認得型態「$typeName」，可用：段落、條列、主題、表格、欄位"
                (type == SectionType.TABLE || type == SectionType.FIELDS) && cols.isEmpty() ->
                    "「${type.label}」要在冒號後面列出${if (type == SectionType.TABLE) "欄名" else "項目"}，例如「${type.label}：事項、負責人」"
                type in listOf(SectionType.TEXT, SectionType.LIST, SectionType.TOPICS)
                    && cols.isNotEmpty() -> "「${type.label}」不需要冒號後面的欄名"
                cols.size > MAX_COLUMNS -> "最多 $MAX_COLUMNS 個欄名"
                cols.distinct().size != cols.size -> "欄名重複"
                // Only names already accepted are compared, so a name whose earlier line failed
                // does not count as a duplicate.
                sections.any { it.name == name } -> "段落名稱「$name」重複"
                else -> null
            }
            // Testing type == null here also lets type be used as non-null when the section is
            // built.
            if (bad != null || type == null) {
                errors += "$where：${bad ?: "格式不對"}"
                return@forEachIndexed
            }
            // Extra fields are rejoined with "｜", so "a｜段落｜x|y" yields the hint "x｜y" rather than
            // losing text.
            val hint = parts.drop(2).joinToString("｜").trim().take(MAX_HINT)
            sections += TemplateSection(name, type, cols, hint)
        }
        // This only happens when every line was blank or a # comment.
        if (sections.isEmpty() && errors.isEmpty()) errors += "至少要有一段"
        if (sections.size > MAX_SECTIONS) errors += "最多 $MAX_SECTIONS 段"
        return Parsed(sections, errors)
    }

    /**
     * Writes the inverse of parse: TEXT, LIST and TOPICS get no column list, and a blank hint is
     * left out entirely.
     */
    fun format(sections: List<TemplateSection>): String =
        sections.joinToString("\n") { s ->
            val head = when (s.type) {
                SectionType.TEXT, SectionType.LIST, SectionType.TOPICS -> s.type.label
                else -> "${s.type.label}：${s.columns.joinToString("、")}"
            }
            listOfNotNull(s.name, head, s.hint.takeIf { it.isNotBlank() }).joinToString("｜")
        }

    // MARK: - AI

    /** 要 AI 照範本回答的 JSON schema：title 加上各段的 s0、s1…… */
    fun schema(sections: List<TemplateSection>): JSONObject {
        // title is always the first required property, ahead of every section key.
        val props = JSONObject().put("title", JSONObject()
            .put("type", "string").put("description", "會議主題，30 字以內"))
        val required = JSONArray().put("title")
        sections.forEachIndexed { i, s ->
            val field = when (s.type) {
                SectionType.TEXT -> JSONObject().put("type", "string")
                SectionType.LIST -> JSONObject().put("type", "array").put("items", JSONObject().put("type", "string"))
                SectionType.TOPICS -> JSONObject().put("type", "array").put("items", topic())
                SectionType.TABLE -> JSONObject().put("type", "array").put("items", row(s.columns))
                SectionType.FIELDS -> row(s.columns)
            }
            // put returns the same object, so for FIELDS the description lands on the row object
            // itself.
            props.put("s$i", field.put("description", if (s.hint.isBlank()) s.name else "${s.name}：${s.hint}"))
            required.put("s$i")
        }
        return JSONObject().put("type", "object").put("properties", props)
            .put("required", required).put("additionalProperties", false)
    }

    /**
     * Columns are keyed by position, not name, so any column text works; the name appears only in
     * the description, and every cell is required.
     */
    private fun row(cols: List<String>): JSONObject {
        val props = JSONObject()
        cols.forEachIndexed { i, c -> props.put("c$i", JSONObject().put("type", "string").put("description", c)) }
        return JSONObject().put("type", "object").put("properties", props)
            .put("required", JSONArray(cols.indices.map { "c$it" })).put("additionalProperties", false)
    }

    /**
     * c0 and c1 follow the order of TOPIC_COLUMNS, which read relies on when it maps topic rows.
     */
    private fun topic(): JSONObject = JSONObject().put("type", "object").put("properties", JSONObject()
        .put("c0", JSONObject().put("type", "string").put("description", "這個主題的標題，10 到 20 字"))
        .put("c1", JSONObject().put("type", "string").put("description", "這個主題的內容：完整的句子，可以分段；要條列時每點一行、以「・」開頭")))
        .put("required", JSONArray(listOf("c0", "c1"))).put("additionalProperties", false)

    /**
     * Gives the prompt a plain-text version of the same s$i keys the schema uses.
     */
    fun describe(sections: List<TemplateSection>): String = sections.mapIndexed { i, s ->
        val how = when (s.type) {
            SectionType.TEXT -> "一段文字（需要時可分段）"
            SectionType.LIST -> "條列，一條一句"
            SectionType.TOPICS -> "好幾個主題，依討論順序；每個主題有標題和內容（可分段，條列每點一行、以「・」開頭）"
            SectionType.TABLE -> "表格，每一列有：${s.columns.joinToString("、")}"
            SectionType.FIELDS -> "一組欄位：${s.columns.joinToString("、")}"
        }
        "s$i「${s.name}」：$how${if (s.hint.isBlank()) "" else "。${s.hint}"}"
    }.joinToString("\n")

    /** 值沒對上就空著，不丟掉整份。 */
    fun read(sections: List<TemplateSection>, j: JSONObject): List<MinuteSection> = sections.mapIndexed { i, s ->
        val key = "s$i"
        // optString returns "" for a missing key, so absent values become empty cells instead of
        // failures.
        when (s.type) {
            SectionType.TEXT -> MinuteSection(s.name, s.type, text = j.optString(key).trim())
            SectionType.LIST -> MinuteSection(s.name, s.type, items = j.optJSONArray(key).strings().map { it.trim() })
            // TOPICS and TABLE rows whose cells are all blank are dropped.
            SectionType.TOPICS -> MinuteSection(s.name, s.type, columns = TOPIC_COLUMNS,
                rows = j.optJSONArray(key).objects().map { r -> TOPIC_COLUMNS.indices.map { r.optString("c$it").trim() } }
                    .filter { it.any(String::isNotBlank) })
            SectionType.TABLE -> MinuteSection(s.name, s.type, columns = s.columns,
                rows = j.optJSONArray(key).objects().map { r -> s.columns.indices.map { r.optString("c$it").trim() } }
                    .filter { it.any(String::isNotBlank) })
            // FIELDS gives one row when s$i is an object and no rows otherwise.
            SectionType.FIELDS -> MinuteSection(s.name, s.type, columns = s.columns,
                rows = listOfNotNull(j.optJSONObject(key)?.let { r -> s.columns.indices.map { r.optString("c$it").trim() } }))
        }
    }

    // MARK: - 檔案轉範本

    /** 欄名裡的分隔符與冒號換成空白，免得一個欄名被拆成兩個。 */
    private fun cleanColumn(s: String): String =
        clean(s).replace(LIST_SEP, " ").replace(COLON, " ").trim()

    /** 直線換成「／」，連續空白與換行縮成一格。 */
    private fun clean(s: String): String =
        s.replace(BAR, "／").replace(Regex("\\s+"), " ").trim()

    /** AI 回的範本結構在這裡收斂型態、欄位與數量，不信模型給的多或少。 */
    fun fromConverted(j: JSONObject): Template {
        // Sections with a type outside TYPES are dropped, though aliases such as 文字 are still
        // accepted.
        val sections = j.optJSONArray("sections").objects().mapNotNull { o ->
            val type = TYPES[o.optString("type")] ?: return@mapNotNull null
            // Leading # is stripped because parse would otherwise skip the stored line as a
            // comment.
            val name = clean(o.optString("name")).trimStart('#', ' ').take(MAX_NAME)
            if (name.isEmpty()) return@mapNotNull null
            val hint = clean(o.optString("hint")).take(MAX_HINT)
            if (type == SectionType.TABLE || type == SectionType.FIELDS) {
                val columns = o.optJSONArray("columns").strings()
                    .map(::cleanColumn).filter(String::isNotEmpty)
                    .distinct().take(MAX_COLUMNS)
                // A table or field set with no usable columns becomes TEXT, because parse rejects
                // those types without columns.
                if (columns.isEmpty()) TemplateSection(name, SectionType.TEXT, emptyList(), hint)
                else TemplateSection(name, type, columns, hint)
            } else TemplateSection(name, type, emptyList(), hint)
        }.distinctBy { it.name }.take(MAX_SECTIONS)
        val name = clean(j.optString("name")).take(MAX_NAME).ifBlank { "匯入的範本" }
        // Storing formatted spec text sends imported templates through the same parse path as
        // hand-written ones.
        return Template(name, format(sections))
    }
}
