/*
 * Checks Export output and how it is delivered. Text and DOCX exports carry every minutes section,
 * plus the transcript when asked, and a PDF grows extra pages for a long table. The export dialog
 * saves through a picked file and shares either text or a PDF. ExportProvider serves files
 * read-only, and start() clears old ones. Each test starts the app first so Export has an activity
 * context.
 */
package com.c520.meetingnotes

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE_SCREEN)
class ExportTest {
    /**
     * Lines the text export must contain: headings in 【】, numbered list items, topic content with
     * its bullet, a table row as a bullet with indented labelled cells, and fields as label：value.
     */
    private val lines = listOf("預算會議", "【摘要】", "討論明年預算與報告期限。", "【決議事項】", "1. 預算維持不變",
        "【討論事項】", "1. 預算", "大致同意", "・人事費不變", "【待辦事項】", "・報告第 1 份", "  負責人：林主任",
        "【會議資訊】", "地點：三樓會議室", "主席：王經理", "依「預設」範本 · 由 Claude Haiku 5.5 整理")

    @Test
    fun textAndWordCarryEverySectionAndTheTranscriptWhenAsked() {
        val s = Screen(start())
        val m = finishedMeeting()
        val text = String(Export.bytes(s.activity, m, Export.Format.TEXT, true))
        lines.forEach { assertTrue(it, text.contains(it)) }
        assertTrue(text, text.contains("【逐字稿】\n[00:00] 今天討論明年的預算。\n[00:02] 下週五前交出報告。"))
        assertFalse(String(Export.bytes(s.activity, m, Export.Format.TEXT, false)).contains("逐字稿"))
        // 沒有會議記錄時匯出的就是逐字稿
        val bare = Store.update(m.id) { it.copy(minutes = null) }!!
        // The transcript appears here although the flag is false.
        assertTrue(String(Export.bytes(s.activity, bare, Export.Format.TEXT, false)).contains("[00:02] 下週五前交出報告。"))

        val zip = ZipInputStream(Export.bytes(s.activity, m, Export.Format.DOCX, true).inputStream())
        // Reads each zip entry in turn into a map from entry name to its UTF-8 text.
        val parts = generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().toString(Charsets.UTF_8) }
        assertTrue(parts.keys.toString(), parts.keys.containsAll(listOf("[Content_Types].xml", "_rels/.rels", "word/document.xml")))
        // Joins the w:t runs inside each w:p paragraph, so a word split over several runs still
        // matches; the [ >] after w:p keeps tags such as w:pPr out.
        val words = Regex("<w:p[ >].*?</w:p>").findAll(parts.getValue("word/document.xml"))
            .map { p -> Regex("<w:t[^>]*>([^<]*)</w:t>").findAll(p.value).joinToString("") { it.groupValues[1] } }.toList()
        listOf("預算會議", "摘要", "預算維持不變", "人事費不變", "報告第 2 份", "負責人", "三樓會議室", "下週五前交出報告。")
            .forEach { w -> assertTrue(w, words.any { it.contains(w) }) }
    }

    @Test
    fun pdfBreaksALongTableOverPages() {
        val s = Screen(start())
        // ISO-8859-1 maps every byte to one character, so the binary PDF survives decoding for the
        // regex checks.
        val short = String(Export.bytes(s.activity, finishedMeeting(), Export.Format.PDF, true), Charsets.ISO_8859_1)
        val long = String(Export.bytes(s.activity, finishedMeeting(tableRows = 80), Export.Format.PDF, true), Charsets.ISO_8859_1)
        assertTrue(short.startsWith("%PDF-"))
        // The \b keeps /Type/Pages from counting, so only page objects are tallied: one for the
        // two-row table, at least three for 80 rows.
        assertEquals(1, Regex("/Type/Page\\b").findAll(short).count())
        assertTrue(Regex("/Type/Page\\b").findAll(long).count() >= 3)
    }

    @Test
    fun savedAndSharedThroughTheExportDialog() {
        val s = Screen(start())
        val m = finishedMeeting()
        s.idle()
        s.tap("預算會議")
        s.tap("匯出")
        s.tap("存到手機…")
        s.until { s.opened().isNotEmpty() }
        val out = File.createTempFile("saved", ".docx")
        s.pick(out)
        s.idle()
        assertTrue(s.text(), s.text().contains("已儲存"))
        // The saved file starts with PK, the zip signature that a DOCX begins with.
        assertEquals("PK", String(out.readBytes().copyOf(2)))
        s.back()

        s.tap("匯出")
        s.tap("純文字")
        s.tap("分享…")
        var shared = emptyList<String>()
        s.until { s.opened().also { shared = it }.isNotEmpty() }
        // The shared summary names the file name without .txt as its subject and text/plain as its
        // type, and it carries the minutes body.
        assertTrue(shared[0], shared[0].startsWith("（分享「分享」：主旨 ${Export.fileName(m, Export.Format.TEXT).removeSuffix(".txt")}，類型 text/plain）"))
        assertTrue(shared[0], shared[0].contains("【待辦事項】"))

        s.tap("匯出")
        s.tap("PDF")
        s.tap("分享…")
        s.until { s.opened().also { shared = it }.isNotEmpty() }
        val name = Export.fileName(m, Export.Format.PDF)
        val size = File(ExportProvider.dir(s.activity), name).length()
        // The PDF is shared as a provider URI, and its size must match the file written to
        // ExportProvider.dir.
        assertTrue(shared[0], shared[0].endsWith("${ExportProvider.uri(name)}：$name，$size bytes"))
        assertTrue(shared[0], shared[0].contains("類型 application/pdf"))
    }

    @Test
    fun providerServesExportsReadOnlyAndOldOnesAreCleanedAtStart() {
        val s = Screen(start())
        val dir = ExportProvider.dir(s.activity).apply { mkdirs() }
        File(dir, "a.pdf").writeText("x")
        // Its modification time is set 25 hours back (90,000,000 ms), so the restart below must
        // remove it while the fresh a.pdf stays.
        val old = File(dir, "old.txt").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 25 * 3600_000L) }
        val r = s.activity.contentResolver
        assertEquals("application/pdf", r.getType(ExportProvider.uri("a.pdf")))
        assertEquals("x", r.openInputStream(ExportProvider.uri("a.pdf"))!!.reader().readText())
        assertTrue(runCatching { r.openOutputStream(ExportProvider.uri("a.pdf")) }.exceptionOrNull() is SecurityException)
        // An encoded ../ path and a missing file must both make query throw FileNotFoundException.
        listOf(Uri.parse("content://com.c520.meetingnotes.exports/..%2Fa.pdf"), ExportProvider.uri("none.pdf")).forEach {
            assertTrue(it.toString(), runCatching { r.query(it, null, null, null, null) }.exceptionOrNull() is java.io.FileNotFoundException)
        }
        start()
        assertFalse(old.exists())
        assertTrue(File(dir, "a.pdf").exists())
    }
}
