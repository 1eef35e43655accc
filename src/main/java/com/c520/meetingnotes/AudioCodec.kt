package com.c520.meetingnotes

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Audio conversion with MediaCodec on the device, without bundling any native library.
 * Internal PCM is "16 kHz / 16-bit / mono".
 *
 *  - encode: 16 kHz mono PCM -> AAC in an MPEG-4 container.
 *  - decode: the first audio track of any file -> 16 kHz mono shorts, resampled with a polyphase
 *    (windowed-sinc) FIR filter; the cutoff is lowered when down-sampling to keep folding out.
 */
object AudioCodec {

  private const val AAC_BITRATE = 32_000
  private const val TIMEOUT_US = 10_000L

  /**
   * WAV -> M4A. The 44-byte header is skipped and the PCM is fed in short chunks,
   * then muxed as an MPEG-4 AAC container written directly to [out]. If nothing could be
   * encoded, [out] is deleted and an exception is thrown.
   */
  fun encodeWavToM4a(wav: File, out: File) {
    FileInputStream(wav).use { fis ->
      var remaining = Wav.HEADER_SIZE.toLong()
      // skip() may skip fewer bytes than asked, so it loops until 44 bytes are skipped or no
      // progress is made.
      while (remaining > 0) {
        val skipped = fis.skip(remaining)
        if (skipped <= 0) break
        remaining -= skipped
      }
      encodeAac(fis, out)
    }
  }

  private fun encodeAac(pcm: InputStream, out: File) {
    val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, Wav.SAMPLE_RATE, 1).apply {
      setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
      setInteger(MediaFormat.KEY_BIT_RATE, AAC_BITRATE)
    }
    val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    var muxer: MediaMuxer? = null
    var ok = false
    try {
      codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      codec.start()
      muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

      val info = MediaCodec.BufferInfo()
      val inBuf = ByteArray(4096)
      var trackId = -1
      var muxerStarted = false
      var totalFrames = 0L
      var inputEof = false
      var wrote = 0

      while (true) {
        if (!inputEof) {
          val idx = codec.dequeueInputBuffer(TIMEOUT_US)
          if (idx >= 0) {
            val buf = codec.getInputBuffer(idx) ?: error("編碼器沒有輸入緩衝")
            buf.clear()
            val toRead = minOf(inBuf.size, buf.remaining())
            val n = readEven(pcm, inBuf, toRead)
            // Timeline goes by the actual number of fed frames, so a short EOF frame's
            // PTS can never regress behind previous frames.
            val ptsUs = 1_000_000L * totalFrames / Wav.SAMPLE_RATE
            if (n <= 0) {
              codec.queueInputBuffer(idx, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputEof = true
            } else {
              buf.put(inBuf, 0, n)
              codec.queueInputBuffer(idx, 0, n, ptsUs, 0)
              totalFrames += n / 2
            }
          }
        }
        val outIdx = codec.dequeueOutputBuffer(info, TIMEOUT_US)
        when {
          outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            // The muxer can only be started after the track is added from the encoder's actual
            // output format, so samples that arrive earlier are not written.
            trackId = muxer.addTrack(codec.outputFormat)
            muxer.start()
            muxerStarted = true
          }
          outIdx >= 0 -> {
            val buf = codec.getOutputBuffer(outIdx)
            // Codec-config buffers are skipped because their data reaches the muxer through the
            // output format.
            val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
            if (buf != null && !isConfig && info.size > 0 && muxerStarted) {
              buf.position(info.offset)
              buf.limit(info.offset + info.size)
              muxer.writeSampleData(trackId, buf, info)
              wrote++
            }
            codec.releaseOutputBuffer(outIdx, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
              // If no sample was written, ok stays false and the output file is deleted below.
              if (muxerStarted && wrote > 0) {
                muxer.stop()
                ok = true
              }
              break
            }
          }
        }
      }
    } finally {
      // stop() may throw if start() was never reached; release() is always called.
      runCatching { codec.stop() }; codec.release()
      runCatching { muxer?.release() }
    }
    if (!ok) {
      out.delete()
      error("壓縮失敗")
    }
  }

  // Keep reading up to max, so it ends on an even byte boundary
  // (16-bit PCM is two bytes per frame).
  private fun readEven(input: InputStream, buf: ByteArray, max: Int): Int {
    // For example, max 4095 gives a limit of 4094.
    val limit = max - max % 2
    var total = 0
    while (total < limit) {
      val n = input.read(buf, total, limit - total)
      if (n < 0) break
      total += n
    }
    // An odd trailing byte at EOF is dropped, so a half frame is never fed.
    return total - total % 2
  }

  /**
   * Decodes the first audio track of [uri] and delivers it through [onFrame] as mono 16 kHz shorts.
   * [onProgress] gets the fraction of the track read so far; [Cancelled] is thrown once [cancelled] returns true.
   */
  fun decode(
    context: Context,
    uri: Uri,
    cancelled: () -> Boolean,
    onProgress: (Float) -> Unit,
    onFrame: (ShortArray, Int) -> Unit,
  ) {
    val extractor = MediaExtractor()
    var codec: MediaCodec? = null
    try {
      extractor.setDataSource(context, uri, null)
      val track = (0 until extractor.trackCount).firstOrNull {
        extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
      } ?: throw IllegalArgumentException("檔案裡沒有聲音")
      extractor.selectTrack(track)
      val format = extractor.getTrackFormat(track)
      val mime = format.getString(MediaFormat.KEY_MIME)
        ?: throw IllegalArgumentException("不認得的音檔格式")
      val durationUs =
        if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
      val dec = MediaCodec.createDecoderByType(mime)
      codec = dec
      dec.configure(format, null, null, 0)
      dec.start()

      val info = MediaCodec.BufferInfo()
      val resampler = Resampler(onFrame)
      // These container values are replaced once the decoder reports its real output format.
      var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
      var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
      var inputEof = false
      var encoding = AudioFormat.ENCODING_PCM_16BIT

      while (true) {
        // The finally block still stops and releases the codec and extractor when Cancelled is
        // thrown.
        if (cancelled()) throw Cancelled()
        if (!inputEof) {
          val idx = dec.dequeueInputBuffer(TIMEOUT_US)
          if (idx >= 0) {
            val buf = dec.getInputBuffer(idx) ?: error("解碼器沒有輸入緩衝")
            val n = extractor.readSampleData(buf, 0)
            if (n < 0) {
              dec.queueInputBuffer(idx, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              inputEof = true
            } else {
              // sampleTime can be negative when no sample is available; the PTS is clamped to 0.
              dec.queueInputBuffer(idx, 0, n, extractor.sampleTime.coerceAtLeast(0L), 0)
              if (durationUs > 0) {
                // Progress follows the input side, so it can run ahead of decoded output until EOS
                // sends 1.
                onProgress((extractor.sampleTime.toFloat() / durationUs).coerceIn(0f, 1f))
              }
              extractor.advance()
            }
          }
        }
        val outIdx = dec.dequeueOutputBuffer(info, TIMEOUT_US)
        if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          // The decoder reports the real PCM layout here; it may differ from the container's.
          val outFormat = dec.outputFormat
          rate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
          channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
          encoding = if (outFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
          } else {
            AudioFormat.ENCODING_PCM_16BIT
          }
          continue
        }
        // Other negative codes, such as a timeout, just go round the loop again.
        if (outIdx < 0) continue
        val buf = dec.getOutputBuffer(outIdx)
        if (buf != null && info.size > 0) {
          buf.position(info.offset)
          buf.limit(info.offset + info.size)
          // The multi-byte reads in push() use the buffer's byte order; this fixes them to
          // little-endian.
          resampler.push(buf.order(ByteOrder.LITTLE_ENDIAN), rate, channels.coerceAtLeast(1), encoding)
        }
        dec.releaseOutputBuffer(outIdx, false)
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
          resampler.flush()
          onProgress(1f)
          break
        }
      }
    } finally {
      codec?.let {
        runCatching { it.stop() }
        it.release()
      }
      extractor.release()
    }
  }

  class Cancelled : Exception()

  /**
   * Streaming polyphase windowed-sinc FIR resampling: push raw buffers of any rate, channel count
   * or PCM format, out the other side as mono 16 kHz. Anchors on the output side
   * (taking the t-th frame at src = t*(rate/16k)), and pushes out a frame as soon as enough
   * right-edge input has arrived. The output is rounded and clamped to PCM shorts.
   */
  class Resampler(private val onFrame: (ShortArray, Int) -> Unit) {
    /**
     * 1600 samples is 100 ms at 16 kHz. The same array is passed to onFrame every time and is
     * overwritten afterwards.
     */
    private val out = ShortArray(FRAME_SAMPLES)
    private var n = 0
    private var rate = 0
    /**
     * For example, 44.1 kHz input gives step 2.75625.
     */
    private var step = 1.0 // src frames advanced per 1 output frame = srcRate/16k
    private var outIdx = 0L

    // Source-frame buffer (only the still-unread tail); index by absolute frame =
    // base + offset. Grows when no consumed frames can be dropped.
    private var hist = DoubleArray(4096)
    private var base = 0L
    private var count = 0L

    // half = ceil(P/fc) indicates how many frames to look at per side (frame indices around src); table[phase][k] is
    // the normalized coefficient; phase = (src - floor(src)) quantized into PHASES parts.
    private var half = 0
    private var table = emptyArray<FloatArray>()

    /** Push raw buffers: whatever the rate, channel count, or PCM format, channels are averaged to mono. */
    fun push(buf: ByteBuffer, rate: Int, channels: Int, encoding: Int) {
      if (rate != this.rate) setRate(rate)
      val frameBytes = when (encoding) {
        AudioFormat.ENCODING_PCM_8BIT -> 1
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
        AudioFormat.ENCODING_PCM_32BIT, AudioFormat.ENCODING_PCM_FLOAT -> 4
        else -> 2
      } * channels
      while (buf.remaining() >= frameBytes) {
        var sum = 0.0
        for (c in 0 until channels) {
          sum += when (encoding) {
            // Unsigned 8-bit is centred on 128 and scaled by 256 into the 16-bit range.
            AudioFormat.ENCODING_PCM_8BIT -> ((buf.get().toInt() and 0xFF) - 128) * 256.0
            AudioFormat.ENCODING_PCM_24BIT_PACKED ->
              (buf.get().toInt() and 0xFF or (buf.get().toInt() and 0xFF shl 8) or
                (buf.get().toInt() shl 16)) / 256.0
            AudioFormat.ENCODING_PCM_32BIT -> buf.int / 65536.0
            AudioFormat.ENCODING_PCM_FLOAT -> buf.float * 32767.0
            else -> buf.short.toDouble()
          }
        }
        add(sum / channels)
      }
    }

    private fun setRate(r: Int) {
      // Output already produced at the old rate is kept; frame positions and the output index then
      // restart from zero for the new rate.
      if (rate != 0) drain() // Drain whatever is left at the old rate before switching.
      rate = r
      step = r.toDouble() / Wav.SAMPLE_RATE
      base = 0; count = 0; outIdx = 0
      // At 16 kHz, add() bypasses the history buffer and the filter, so half and table are left as
      // they are.
      if (r == Wav.SAMPLE_RATE) return // Out and in direct pass-through, no buffering/FIR.
      // Cutoff on the source side (normalized frequency): 0.475·16k (sits inside Nyquist,
      // with the folding residue clipped by the transition band). During down-sampling it is divided by step to prevent folding.
      val fc = 2 * (0.475 / maxOf(1.0, step))
      half = ceil(ZERO_CROSSINGS / fc).toInt()
      table = Array(PHASES + 1) { p ->
        val mu = p.toDouble() / PHASES
        DoubleArray(2 * half + 1) { idx ->
          val d = mu - (idx - half)
          val tt = d / (half + 1) // Blackman window over [-1, 1]
          val w = 0.42 + 0.5 * cos(PI * tt) + 0.08 * cos(2 * PI * tt)
          sinc(d * fc) * fc * w
        }.let { coef ->
          val sum = coef.sum() // Unit gain at DC, to make absolute amplitude dynamics match
          FloatArray(coef.size) { i -> (coef[i] / sum).toFloat() }
        }
      }
    }

    private fun sinc(x: Double): Double =
      if (abs(x) < 1e-9) 1.0 else sin(PI * x) / (PI * x)

    private fun add(s: Double) {
      if (rate == Wav.SAMPLE_RATE) return output(s)
      val used = (count - base).toInt()
      if (used == hist.size) {
        // Before growing, compact: drop source frames that are already fully behind the interpolation window (absolute left edge < floor(outIdx*step)-half);
        // these are already consumed and don't affect deliverable points. If none —
        // a burst of more than the buffer size without output — we genuinely have to grow the buffer.
        val drop = (floor(outIdx * step).toLong() - half - base)
          .coerceIn(0L, used.toLong()).toInt()
        if (drop > 0) {
          System.arraycopy(hist, drop, hist, 0, used - drop)
          base += drop
        } else {
          // Nothing can be dropped yet, so the buffer doubles instead.
          hist = hist.copyOf(hist.size * 2)
        }
      }
      hist[(count - base).toInt()] = s
      count++
      produce(final = false)
    }

    /** Drain the remaining right edge, then hand over whatever output is still buffered. */
    fun flush() {
      drain()
      if (n > 0) onFrame(out, n)
      n = 0
    }

    private fun drain() {
      if (rate != 0 && rate != Wav.SAMPLE_RATE) produce(final = true)
    }

    private fun produce(final: Boolean) {
      while (true) {
        val src = outIdx * step
        val l = floor(src).toLong()
        // All 2*half+1 taps run from l-half to l+half, so a frame is only emitted once frame
        // l+half has arrived.
        if (!final && l + half >= count) return // Right-edge future frames are not yet known; wait for more input.
        // Once the input has ended, output stops at the first point whose left neighbour lies past
        // the last frame; missing right taps count as zero.
        if (final && l >= count) return // Every point at or beyond the end is a trailing empty frame; end the segment at count/rate.
        // The phase is the fractional position rounded to one of PHASES steps; with mu in [0, 1]
        // this gives indices 0..PHASES, which is why the table has PHASES + 1 rows.
        val coef = table[((src - l) * PHASES).roundToInt()]
        val lo = (l - half)
        // Taps before the first buffered frame count as zero, so at the start (lo = -half) the
        // first output frames use only the right half of the kernel.
        val i0 = maxOf(0L, base - lo).toInt() // Taps outside the buffered frames count as zero.
        val i1 = minOf(coef.size - 1L, count - 1 - lo).toInt()
        var acc = 0.0
        for (k in i0..i1) acc += hist[(lo + k - base).toInt()] * coef[k]
        output(acc)
        outIdx++
      }
    }

    private fun output(v: Double) {
      out[n++] = v.roundToInt().coerceIn(-32768, 32767).toShort()
      if (n == out.size) {
        onFrame(out, n)
        n = 0
      }
    }

    private companion object {
      /** Zero crossings of the sinc kernel per side; the larger it is, the sharper
       *  the transition band and the stronger the stopband rejection, at the cost of more taps. */
      const val ZERO_CROSSINGS = 8
      const val PHASES = 256
    }
  }
}
