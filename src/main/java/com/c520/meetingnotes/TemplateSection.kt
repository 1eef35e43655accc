package com.c520.meetingnotes

/** 範本裡的一段 —— AI 依序填 */
data class TemplateSection(
    /** 這段的名稱 */
    val name: String,
    val type: SectionType,
    /** 只給 表格／欄位 */
    val columns: List<String>,
    /** 說明這段要寫什麼 */
    val hint: String,
)
