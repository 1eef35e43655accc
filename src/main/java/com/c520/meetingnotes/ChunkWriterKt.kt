@file:JvmName("ChunkWriterKt")

package com.c520.meetingnotes

/**
 * 錄音切段用的常數。
 */

const val FRAME_SAMPLES = 1600          // 每個音框的取樣數
/**
 * A pause only cuts after this length; CHUNK_MAX_MS cuts regardless.
 */
const val CHUNK_TARGET_MS = 60_000L     // ~1 分鐘
const val CHUNK_MAX_MS = 90_000L        // 硬上限：持續說話就硬拆
const val MIN_CHUNK_MS = 1_000L         // 最短段長
const val QUIET_FRAMES_TO_CUT = 3       // 連續 3 個安靜音框 → 找到停頓
