package com.c520.meetingnotes

/**
 * The edits in MinutesEdit return copies and never change template, model or either timestamp.
 */
data class Minutes(
    val title: String,
    val sections: List<MinuteSection>,
    /** Template that produced the draft. */
    val template: String,
    /** Model used to produce the draft. */
    val model: String,
    /** epoch ms — generation time. */
    val generatedAt: Long,
    /** epoch ms, 0 = not edited. */
    val editedAt: Long = 0
)
