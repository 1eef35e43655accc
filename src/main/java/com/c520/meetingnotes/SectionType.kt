package com.c520.meetingnotes

/** 會議記錄一段的型態；label 是範本文字裡寫的名稱。 */
enum class SectionType(val label: String) {
    TEXT("段落"),
    LIST("條列"),
    TABLE("表格"),
    FIELDS("欄位"),
    TOPICS("主題"),
}
