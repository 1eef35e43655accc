package com.c520.meetingnotes

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 匯入範本用：讀出文件的檔名和文字（.docx、.doc 或 UTF-8 純文字）。
 * 一段一行；表格一列一行，儲存格用「｜」接起來，跟範本格式一樣。
 */
object TemplateImport {
    private val ZIP = byteArrayOf(0x50, 0x4B, 3, 4)
    // OLE2 複合檔：D0 CF 11 E0 A1 B1 1A E1
    private val OLE = byteArrayOf(-48, -49, 17, -32, -95, -79, 26, -31)
    private val LE = ByteOrder.LITTLE_ENDIAN

    fun read(context: Context, uri: Uri): Pair<String, String> {
        val r = context.contentResolver
        val name = runCatching {
            r.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/') ?: ""
        val b = (r.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())).use { it.readBytes() }
        val text = runCatching {
            when {
                b.starts(ZIP) -> docx(b)
                b.starts(OLE) -> doc(b)
                // 不是合法 UTF-8 就丟例外；有 NUL 的是二進位檔
                else -> Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString()
                    .removePrefix("\uFEFF").takeIf { '\u0000' !in it }
            }
        }.getOrNull() ?: throw IllegalArgumentException("讀不出這個檔案的文字，請改用 Word（.docx）或純文字檔")
        require(text.isNotBlank()) { "這個檔案沒有文字" }
        return name to text
    }

    private fun ByteArray.starts(h: ByteArray) = copyOf(h.size).contentEquals(h)

    private fun ByteArray.ints() = ByteBuffer.wrap(this).order(LE).asIntBuffer().let { b -> IntArray(b.remaining()) { b[it] } }

    /** word/document.xml：w:p 一行，w:tr 一行（w:tc 用「｜」接）。 */
    private fun docx(b: ByteArray): String? {
        val z = java.util.zip.ZipInputStream(b.inputStream())
        do { val e = z.nextEntry ?: return null } while (e.name != "word/document.xml")
        val p = Xml.newPullParser().apply { setInput(z, null) }
        val out = StringBuilder()
        val para = StringBuilder()
        val cell = StringBuilder()
        val row = ArrayList<String>()
        val tags = ArrayList<String>()
        var tbl = 0
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            when (p.eventType) {
                XmlPullParser.START_TAG -> {
                    when (p.name) {
                        // w:pPr 裡的 w:tab 是定位點設定，不是字
                        "tab" -> if (tags.lastOrNull() == "r") para.append('\t')
                        "br", "cr" -> para.append('\n')
                        "tbl" -> tbl++
                    }
                    tags += p.name
                }
                XmlPullParser.TEXT -> if (tags.lastOrNull() == "t") para.append(p.text)
                XmlPullParser.END_TAG -> {
                    tags.removeAt(tags.lastIndex)
                    when (p.name) {
                        "p" -> { (if (tbl > 0) cell else out).append(para).append('\n'); para.clear() }
                        // 巢狀表格的內容併進外層的格子
                        "tc" -> if (tbl == 1) { row += cell.trim().toString().replace('\n', ' '); cell.clear() }
                        "tr" -> if (tbl == 1) { out.append(row.joinToString("｜")).append('\n'); row.clear() }
                        "tbl" -> tbl--
                    }
                }
            }
        }
        return out.toString()
    }

    /** Word 97-2003：從複合檔取出 WordDocument 和 Table 串流，依 piece table 拼出正文。 */
    private fun doc(b: ByteArray): String? {
        val f = ByteBuffer.wrap(b).order(LE)
        val ss = 1 shl f.getShort(0x1E).toInt()
        // FAT 所在的扇區：表頭 109 個，其餘在 DIFAT 鏈上
        val difat = IntArray(109) { f.getInt(0x4C + it * 4) }.toMutableList()
        var d = f.getInt(0x44)
        repeat(f.getInt(0x48)) {
            val o = (d + 1) * ss
            for (i in 0 until ss / 4 - 1) difat += f.getInt(o + i * 4)
            d = f.getInt(o + ss - 4)
        }
        val fat = ByteArrayOutputStream().apply {
            difat.take(f.getInt(0x2C)).forEach { write(b, (it + 1) * ss, ss) }
        }.toByteArray().ints()
        // 沿著配置表的鏈讀 n 個位元組
        fun chain(s0: Int, n: Int, t: IntArray, unit: Int, src: ByteArray, at: (Int) -> Int): ByteArray {
            val o = ByteArrayOutputStream()
            var s = s0
            while (o.size() < n && s >= 0) { o.write(src, at(s), unit); s = t[s] }
            return o.toByteArray().copyOf(n)
        }
        fun big(s: Int, n: Int) = chain(s, n, fat, ss, b) { (it + 1) * ss }
        val dir = big(f.getInt(0x30), fat.size * ss)
        val dd = ByteBuffer.wrap(dir).order(LE)
        // 第 0 項是根目錄，它的串流就是 mini stream
        val ministream = big(dd.getInt(0x74), dd.getInt(0x78))
        val minifat = big(f.getInt(0x3C), f.getInt(0x40) * ss).ints()
        // 只找根目錄底下的（紅黑樹：0x44 左、0x48 右），內嵌物件裡也可能有同名串流
        fun find(i: Int, name: String): Int? {
            val o = i * 128
            return if (i < 0) null else if (String(dir, o, 64, Charsets.UTF_16LE).substringBefore('\u0000') == name) o
                else find(dd.getInt(o + 0x44), name) ?: find(dd.getInt(o + 0x48), name)
        }
        fun stream(name: String): ByteArray? {
            val o = find(dd.getInt(0x4C), name) ?: return null
            val s = dd.getInt(o + 0x74)
            val n = dd.getInt(o + 0x78)
            return if (n < f.getInt(0x38)) chain(s, n, minifat, 64, ministream) { it * 64 } else big(s, n)
        }

        val w = stream("WordDocument") ?: return null
        val wb = ByteBuffer.wrap(w).order(LE)
        val flags = wb.getShort(0xA).toInt()
        // Word 95 以前的格式和加密的檔案都讀不了
        if (wb.getShort(2) < 0xC1 || flags and 0x100 != 0) return null
        val t = stream(if (flags and 0x200 != 0) "1Table" else "0Table") ?: return null
        val tb = ByteBuffer.wrap(t).order(LE)
        // FIB：FibBase 32 位元組，接著 fibRgW、fibRgLw（ccpText 是第 4 個）、fibRgFcLcb（fcClx 是第 34 對）
        val lw = 34 + wb.getShort(32) * 2
        val ccp = wb.getInt(lw + 14)
        var o = wb.getInt(lw + 4 + wb.getShort(lw) * 4 + 264)
        while (t[o].toInt() == 1) o += 3 + tb.getShort(o + 1)
        if (t[o].toInt() != 2) return null
        val n = (tb.getInt(o + 1) - 4) / 12
        val cps = o + 5
        val s = StringBuilder()
        for (i in 0 until n) {
            val cp = tb.getInt(cps + i * 4)
            if (cp >= ccp) break
            val len = minOf(tb.getInt(cps + i * 4 + 4), ccp) - cp
            val fc = tb.getInt(cps + (n + 1) * 4 + i * 8 + 2)
            // 第 30 位元表示 8 位元的 cp1252，位置要除以 2；否則是 UTF-16LE
            s.append(if (fc and 0x40000000 != 0) String(w, (fc and 0x3FFFFFFF) / 2, len, charset("windows-1252"))
                else String(w, fc, len * 2, Charsets.UTF_16LE))
        }
        return words(s)
    }

    /** Word 的控制字元：\r 段落、\u0007 格子結束（緊接的第二個是列尾）、\u0013 代碼 \u0014 結果 \u0015 欄位。 */
    private fun words(s: CharSequence): String {
        val out = StringBuilder()
        val cell = StringBuilder()
        val row = ArrayList<String>()
        val fld = ArrayList<Boolean>()
        var prev = ' '
        for (c in s) {
            when {
                c == '\u0013' -> fld += true
                c == '\u0014' -> if (fld.isNotEmpty()) fld[fld.lastIndex] = false
                c == '\u0015' -> fld.removeLastOrNull()
                // 欄位代碼不要，只留結果
                true in fld -> continue
                c == '\u0007' -> if (cell.isEmpty() && prev == '\u0007') {
                    if (row.isNotEmpty()) out.append(row.joinToString("｜")).append('\n')
                    row.clear()
                } else { row += cell.trim().toString(); cell.clear() }
                c == '\r' || c == '\u000b' || c == '\u000c' ->
                    if (row.isEmpty()) { out.append(cell).append('\n'); cell.clear() } else cell.append(' ')
                c == '\t' || c >= ' ' -> cell.append(c)
            }
            prev = c
        }
        return out.append(cell).toString()
    }
}
