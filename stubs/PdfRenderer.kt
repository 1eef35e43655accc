/*
 * Stand-in for the phone's PDF renderer (android.graphics.pdf.PdfDocument has no native side under
 * Robolectric): each page is drawn on a 2x bitmap, and writeTo writes a PDF 1.4 file whose pages
 * are those bitmaps as JPEG images. Registered in robolectric.properties.
 */
package com.c520.meetingnotes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.OutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Done(val info: PdfDocument.PageInfo, val jpeg: ByteArray)

    private val done = mutableListOf<Done>()
    private var cur: PdfDocument.Page? = null
    private var bmp: Bitmap? = null
    private var closed = false

    private fun open(noPage: Boolean) {
        check(!closed) { "document is closed!" }
        if (noPage) check(cur == null) { "Current page not finished!" }
    }

    // 不建 native 文件，也不開 CloseGuard（close 由這裡處理）
    @Implementation
    fun __constructor__() {}

    /**
     * Unlike the platform class, this stub does not reject a null PageInfo.
     */
    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        open(true)
        val b = Bitmap.createBitmap(info.pageWidth * SCALE, info.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        b.eraseColor(Color.WHITE)  // 紙面預設是白的
        val c = Canvas(b).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        bmp = b
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, c), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
            .also { cur = it }
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        open(false)
        check(page === cur) { "invalid page" }
        val b = bmp!!
        val out = ByteArrayOutputStream()
        // Each page is stored as a quality-90 JPEG, so text and shapes drawn on the canvas reach
        // the written PDF only as pixels; the platform PdfDocument keeps drawn text and paths as
        // vector content.
        b.compress(Bitmap.CompressFormat.JPEG, 90, out)
        done += Done(page.info, out.toByteArray())
        ReflectionHelpers.callInstanceMethod<Any>(page, "finish")  // 之後 canvas 為 null，同實機
        b.recycle()
        cur = null
        bmp = null
    }

    @Implementation
    fun getPages(): List<PdfDocument.PageInfo> = done.map { it.info }

    @Implementation
    fun writeTo(out: OutputStream) {
        open(true)
        val o = ByteArrayOutputStream()
        val at = mutableListOf<Int>()
        fun obj(s: String, data: ByteArray? = null) {
            at += o.size()
            o.write("${at.size} 0 obj\n$s".toByteArray())
            if (data != null) {
                o.write(data)
                o.write("\nendstream".toByteArray())
            }
            o.write("\nendobj\n".toByteArray())
        }
        o.write("%PDF-1.4\n".toByteArray())
        obj("<</Type/Catalog/Pages 2 0 R>>")
        obj("<</Type/Pages/Kids[${done.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}]/Count ${done.size}>>")
        done.forEachIndexed { i, p ->
            val w = p.info.pageWidth
            val h = p.info.pageHeight
            val n = 3 + 3 * i
            obj("<</Type/Page/Parent 2 0 R/MediaBox[0 0 $w $h]/Resources<</XObject<</I ${n + 1} 0 R>>>>/Contents ${n + 2} 0 R>>")
            obj("<</Type/XObject/Subtype/Image/Width ${w * SCALE}/Height ${h * SCALE}/ColorSpace/DeviceRGB/BitsPerComponent 8" +
                "/Filter/DCTDecode/Length ${p.jpeg.size}>>stream\n", p.jpeg)
            val draw = "q $w 0 0 $h 0 0 cm /I Do Q".toByteArray()
            obj("<</Length ${draw.size}>>stream\n", draw)
        }
        val x = o.size()
        o.write("xref\n0 ${at.size + 1}\n0000000000 65535 f \n".toByteArray())
        at.forEach { o.write("%010d 00000 n \n".format(it).toByteArray()) }
        o.write("trailer\n<</Size ${at.size + 1}/Root 1 0 R>>\nstartxref\n$x\n%%EOF\n".toByteArray())
        out.write(o.toByteArray())
    }

    @Implementation
    fun close() {
        check(cur == null) { "Current page not finished!" }
        closed = true
    }

    private companion object {
        /** 頁面畫成 PageInfo 大小的幾倍。 */
        const val SCALE = 2
    }
}
