package com.c520.meetingnotes

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 16 kHz 單聲道 16 位元 PCM。不解碼，只改 44 byte 檔頭。
 */
object Wav {
    const val SAMPLE_RATE = 16_000
    private const val BYTES_PER_SECOND = SAMPLE_RATE * 2  // 16 bit mono
    const val HEADER_SIZE = 44

    /** WAV 檔頭；[fixHeader] 會依檔案實際大小重寫 */
    fun header(dataSize: Int): ByteArray =
        ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN).run {
            put("RIFF".toByteArray(Charsets.US_ASCII))
            putInt(HEADER_SIZE - 8 + dataSize)  // RIFF chunk size = 全檔 − 8
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII))
            putInt(16)                          // fmt  chunk size（PCM 固定 16）
            putShort(1)                         // audio format 1 = PCM
            putShort(1)                         // channels
            putInt(SAMPLE_RATE)
            putInt(BYTES_PER_SECOND)            // byte rate
            putShort(2)                         // block align = channels × bits／8
            putShort(16)                        // bits per sample
            put("data".toByteArray(Charsets.US_ASCII))
            putInt(dataSize)
            array()
        }

    /**
     * 從檔案實際大小算 data 長度、補好檔頭；奇數長度裁成偶數。
     * 回傳音訊毫秒數。
     */
    fun fixHeader(file: File): Long {
        RandomAccessFile(file, "rw").use { raf ->
            // data chunk size 是 32-bit，上限留在 Int 範圍內
            val rawData = (raf.length() - HEADER_SIZE).coerceIn(0, 2_147_483_583L)
            // The odd byte stays in the file but falls outside the declared data length.
            val dataBytes = rawData - rawData % 2  // 取樣對齊，對不上就丟尾端一個 byte
            raf.seek(0)
            raf.write(header(dataBytes.toInt()))
            return durationMs(dataBytes)
        }
    }

    /**
     * For example, 32,000 bytes gives 1,000 ms and 48,000 bytes gives 1,500 ms.
     */
    fun durationMs(dataBytes: Long): Long = dataBytes * 1000 / BYTES_PER_SECOND

    /** 1 秒的靜音 WAV */
    fun silence(): ByteArray = header(BYTES_PER_SECOND) + ByteArray(BYTES_PER_SECOND)
}
