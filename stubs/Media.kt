/*
 * Stand-ins for the phone's media side (not tests), set up by Phone and reused by tests:
 *  - Microphone: AudioRecord under Robolectric hears a WAV (or samples) at real-time pace, then silence.
 *  - PhoneFiles: the files app behind the document picker and the share sheet: content URIs that
 *    give a file's name, size and modification time and open it read-only.
 *  - decoder: for a picked or shared WAV, MediaExtractor gets its audio track (its own rate and
 *    channels, raw PCM) for Robolectric's pass-through MediaCodec, MediaMetadataRetriever its length;
 *    ShadowExtractor adds the sample time of what was read (registered in robolectric.properties).
 */
package com.c520.meetingnotes

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.OpenableColumns
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers.getField
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A WAV file's format and PCM, read from its chunks. */
class WavFile(bytes: ByteArray) {
    var rate = 0; var channels = 0; var bits = 0
    var pcm = ByteArray(0)

    init {
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.size >= 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") { "不是 WAV" }
        var at = 12
        while (at + 8 <= bytes.size) {
            val id = String(bytes, at, 4)
            val size = minOf(b.getInt(at + 4), bytes.size - at - 8)
            if (id == "fmt ") { channels = b.getShort(at + 10).toInt(); rate = b.getInt(at + 12); bits = b.getShort(at + 22).toInt() }
            if (id == "data") pcm = bytes.copyOfRange(at + 8, at + 8 + size)
            at += 8 + size + size % 2
        }
        require(bits == 16 && rate > 0 && channels > 0) { "只認 16 位元 PCM" }
    }

    val durationMs get() = pcm.size * 1000L / (rate * channels * 2)

    /** The sound as 16 kHz mono samples, as the phone's microphone takes it. */
    fun mono16k(): ShortArray {
        val out = ArrayList<Short>()
        AudioCodec.Resampler { f, n -> for (i in 0 until n) out.add(f[i]) }.apply {
            push(ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN), rate, channels, AudioFormat.ENCODING_PCM_16BIT)
            flush()
        }
        return out.toShortArray()
    }
}

/** Robolectric's extractor, with the time of the next sample: how far into the raw PCM reading is. */
@Implements(MediaExtractor::class)
class ShadowExtractor : ShadowMediaExtractor() {
    @Implementation
    fun getSampleTime(): Long {
        val track = getField<Int>(this, "selectedTrackIndex").takeIf { it >= 0 } ?: return -1
        val f = getField<Any>(getField<List<Any>>(this, "tracks")[track], "format") as MediaFormat
        val bytesPerSecond = f.getInteger(MediaFormat.KEY_SAMPLE_RATE) * f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2L
        return getField<IntArray>(this, "trackSampleReadPositions")[track] * 1_000_000L / bytesPerSecond
    }
}

/** The phone's microphone. */
object Microphone {
    /** From the first read on, the microphone hears [sound] (16 kHz) at [speed] times real time, then silence. */
    fun hear(sound: ShortArray, speed: Double = 1.0) {
        var t0 = 0L
        var at = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                if (t0 == 0L) t0 = System.nanoTime()
                fun now() = ((System.nanoTime() - t0) / 1e9 * speed * Wav.SAMPLE_RATE).toLong()
                // Nobody read for a while (paused): what was said meanwhile went unheard.
                if (now() - at > 0.3 * speed * Wav.SAMPLE_RATE) at = now() - n
                while (now() < at + n) Thread.sleep(2)
                for (i in 0 until n) a[off + i] = sound.getOrElse((at + i).toInt()) { 0 }
                at += n
                return n
            }
        })
    }

    fun hear(wav: File) = hear(WavFile(wav.readBytes()).mono16k())
}

/** The files app: content://phone.files/PATH stands for the file at PATH. */
class PhoneFiles : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        File(uri.path!!).let { f ->
            val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, Document.COLUMN_LAST_MODIFIED)
            MatrixCursor(cols).apply {
                addRow(cols.map { mapOf(OpenableColumns.DISPLAY_NAME to f.name, OpenableColumns.SIZE to f.length(), Document.COLUMN_LAST_MODIFIED to f.lastModified())[it] })
            }
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".wav")) "audio/wav" else null
    override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = throw UnsupportedOperationException()

    companion object {
        const val AUTHORITY = "phone.files"

        /** The file's content URI; a WAV's sound is handed to the decoder stand-ins. */
        fun uri(context: Context, file: File): Uri {
            val uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()
            val wav = runCatching { WavFile(file.readBytes()) }.getOrNull() ?: return uri
            val source = DataSource.toDataSource(context, uri)
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.rate, wav.channels).apply {
                setLong(MediaFormat.KEY_DURATION, wav.durationMs * 1000)
            }
            ShadowMediaExtractor.addTrack(source, format, wav.pcm)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, wav.durationMs.toString())
            return uri
        }
    }
}
