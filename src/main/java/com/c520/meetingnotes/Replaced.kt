package com.c520.meetingnotes

/** 最近一次「全部取代」：復原時換回 before；頁面仍等於 after 時不必先問。 */
data class Replaced(
    val find: String,
    val replacement: String,
    val count: Int,
    val before: Minutes,
    val after: Minutes,
)
