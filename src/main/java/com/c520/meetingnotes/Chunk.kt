/*
 * One recorded audio segment: its file, start offset and length, plus its transcription status,
 * text and error.
 */
package com.c520.meetingnotes

data class Chunk(
    val index: Int,
    val file: String,
    val startMs: Long,
    val durationMs: Long,
    val status: String = "pending",
    val text: String = "",
    val error: String = "",
)
