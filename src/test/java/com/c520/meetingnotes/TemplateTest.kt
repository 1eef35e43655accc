package com.c520.meetingnotes

import android.os.Looper
import com.c520.meetingnotes.MainActivity.Page
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE_SCREEN)
class TemplateTest {
    private val ai = AiServer(AI_KEY).start()
    private val s = Screen(start())
    private val set = Settings(s.activity)
    private val dir = Files.createTempDirectory("docs").toFile()
    private val doc = File(javaClass.getResource("/weekly.doc")!!.toURI())

    @After
    fun stop() = ai.stop()

    private fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }
    private fun p(t: String) = "<w:p><w:r><w:t>$t</w:t></w:r></w:p>"

    /** 只有 word/document.xml 的 .docx。 */
    private fun docx(name: String, body: String) = File(dir, name).apply {
        ZipOutputStream(outputStream()).use { z ->
            z.putNextEntry(ZipEntry("word/document.xml"))
            z.write("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>$body</w:body></w:document>".toByteArray())
        }
    }

    @Test
    fun newTemplateShowsItsErrorsThenSavedAsDefaultTheMinutesFollowIt() {
        s.tap("設定")
        s.tap("新增範本")
        s.type("段落（一行一段）", (1..6).joinToString("\n") { "段 $it｜圖" })
        s.tap("儲存")
        // 錯誤一行一個，最多五個
        s.has("請輸入範本名稱", (1..5).joinToString("") { "第 $it 行：不認得型態「圖」，可用：段落、條列、主題、表格、欄位\n" })
        assertFalse(s.text().contains("第 6 行"))
        s.type("範本名稱", "品保週會".repeat(6))
        s.type("段落（一行一段）", "摘要｜段落\n進度｜表格：項目、狀態\n待辦｜條列")
        s.tap("儲存並設為預設")
        s.has("最多 20 個字")
        s.type("範本名稱", " 品保週會 ")
        s.tap("儲存並設為預設")
        s.has("一般會議\n品保週會\n預設\n[新增範本]")

        Provider.entries.forEach { set.setKey(it, AI_KEY) }
        set.cfAccountId = "0123456789abcdef0123456789abcdef"
        val m = recordedMeeting(s.activity)
        s.until(20_000) { Store.get(m.id)!!.minutesStatus == "done" }
        val mi = Store.get(m.id)!!.minutes!!
        assertEquals("品保週會", mi.template)
        assertEquals(listOf("摘要" to SectionType.TEXT, "進度" to SectionType.TABLE, "待辦" to SectionType.LIST), mi.sections.map { it.name to it.type })
    }

    @Test
    fun editedAndRenamedTheDefaultFollowsAndDeletedItMoves() {
        set.templates = listOf(Templates.DEFAULT, Template("週會", "摘要｜段落"))
        s.tap("設定")
        s.tap("一般會議")
        assertFalse(s.text().contains("儲存並設為預設"))
        s.type("範本名稱", "週會")
        s.type("段落（一行一段）", "摘要｜段落\n決議｜條列\n")
        s.tap("儲存")
        s.has("已經有同名的範本")
        s.type("範本名稱", "全體會議")
        s.tap("儲存")
        s.has("會議記錄範本\n全體會議\n預設\n週會\n[新增範本]")
        assertEquals(Template("全體會議", "摘要｜段落\n決議｜條列"), set.templates[0])
        s.tap("全體會議")
        s.tap("刪除這個範本")
        s.has("刪除範本「全體會議」？")
        s.tap("刪除")
        s.has("會議記錄範本\n週會\n預設\n[新增範本]")
        // 只剩一個就不能刪
        s.tap("週會")
        assertFalse(s.text().contains("刪除這個範本"))
    }

    @Test
    fun parseNamesEachBadLineAndFormatGivesBackTheText() {
        fun errors(spec: String) = Templates.parse(spec).errors
        assertEquals(listOf("第 1 行：段落名稱太長（最多 20 字）", "第 2 行：缺少段落名稱",
            "第 3 行：「欄位」要在冒號後面列出項目，例如「欄位：事項、負責人」", "第 4 行：「條列」不需要冒號後面的欄名",
            "第 5 行：最多 8 個欄名", "第 6 行：欄名重複", "第 9 行：段落名稱「甲」重複"),
            errors("${"字".repeat(21)}\n｜段落\n乙｜欄位\n丙｜條列：a\n丁｜表格：1、2、3、4、5、6、7、8、9\n戊｜欄位：a、a\n# 甲｜圖\n甲\n甲｜主題"))
        assertEquals(listOf("至少要有一段"), errors("# 只有註解\n\n"))
        assertEquals(listOf("最多 12 段"), errors((1..13).joinToString("\n") { "第 $it 段" }))

        assertEquals(Templates.DEFAULT_SPEC, Templates.format(Templates.parse(Templates.DEFAULT_SPEC).sections))
        val t = Templates.parse("議題 | 表格: 案由,說明／結論 | 要寫 | 清楚\n重點|主題").sections
        assertEquals("議題｜表格：案由、說明、結論｜要寫｜清楚\n重點｜主題", Templates.format(t))
        assertEquals(t, Templates.parse(Templates.format(t)).sections)
    }

    @Test
    fun convertedTemplatesKeepWithinTheLimits() {
        val more = (1..12).joinToString("") { """,{"name":"第 $it 段","type":"段落"}""" }
        val t = Templates.fromConverted(JSONObject("""{"name":" \n ","sections":[
            {"name":"# 會議|資訊","type":"欄位","columns":["日期：時間","地點、樓層","日期：時間"," ","a","b","c","d","e","f","g"],"hint":"一行\n 兩行|三"},
            {"name":"進度","type":"表格","columns":[" "]},
            {"name":"決議","type":"條列","columns":["多的"]},
            {"name":"圖","type":"圖表"}, {"name":" # ","type":"段落"}, {"name":"決議","type":"段落"},
            {"name":"${"長".repeat(25)}","type":"子題"}$more]}"""))
        assertEquals("匯入的範本", t.name)
        assertEquals(listOf("會議／資訊｜欄位：日期 時間、地點 樓層、a、b、c、d、e、f｜一行 兩行／三", "進度｜段落", "決議｜條列",
            "${"長".repeat(20)}｜主題") + (1..8).map { "第 $it 段｜段落" }, t.spec.lines())
        assertTrue(Templates.parse(t.spec).errors.isEmpty())
    }

    @Test
    fun importReadsDocxDocAndTextAndRefusesTheRest() {
        fun read(f: File) = TemplateImport.read(s.activity, PhoneFiles.uri(s.activity, f))
        fun refused(f: File) = runCatching { read(f) }.exceptionOrNull()!!.message
        val tab = "<w:p><w:pPr><w:tabs><w:tab w:val=\"left\"/></w:tabs></w:pPr><w:r><w:t>日期：</w:t><w:tab/><w:t>地點：</w:t><w:br/><w:t>主持人：</w:t></w:r></w:p>"
        val tbl = "<w:tbl><w:tr><w:tc>${p("議題")}</w:tc><w:tc>${p("說明")}${p("結論")}</w:tc>" +
            "<w:tc><w:tbl><w:tr><w:tc>${p("附件")}</w:tc></w:tr></w:tbl></w:tc></w:tr></w:tbl>"
        assertEquals("週會.docx" to "專案週會\n日期：\t地點：\n主持人：\n議題｜說明 結論｜附件\n", read(docx("週會.docx", p("專案週會") + tab + tbl)))
        assertEquals("weekly.doc" to "專案週會\n日期：\n討論事項\n議題｜說明｜結論\n決議\n1. 第一項\n", read(doc))
        assertEquals("a.txt" to "摘要｜段落\r\n", read(file("a.txt", "\uFEFF摘要｜段落\r\n")))
        val unread = "讀不出這個檔案的文字，請改用 Word（.docx）或純文字檔"
        assertEquals(listOf(unread, unread, "這個檔案沒有文字"), listOf(
            refused(File(dir, "b.bin").apply { writeBytes(byteArrayOf(-1, -2, 0x41)) }), refused(file("c.txt", "a\u0000b")), refused(file("d.txt", " \n"))))
    }

    @Test
    fun importedTemplateFormOpensAsItIsOtherDocumentsAreConverted() {
        s.tap("設定")
        s.tap("從檔案匯入")
        s.pick(file("一般會議.txt", "摘要｜段落\n決議｜條列\n"))
        s.until { s.activity.page is Page.TemplateEdit }
        s.has("[例如：品保週會: 一般會議 2]", "[一行一段：名稱｜型態｜說明: 摘要｜段落\n決議｜條列]")
        s.back()
        s.tap("從檔案匯入")
        s.pick(doc)
        s.has("讀取中…")
        s.until { s.text().contains("要先設定 Claude 的金鑰，才能把文件整理成範本") }
        s.type("Claude 金鑰", AI_KEY)
        s.tap("從檔案匯入")
        s.pick(doc)
        // 主執行緒一次跑一件，看得到轉換中的狀態
        val main = shadowOf(Looper.getMainLooper())
        var n = 0
        while ("整理範本中" !in s.text() && n++ < 1000) if (main.isIdle) Thread.sleep(5) else main.runOneTask()
        s.has("Claude 整理範本中…")
        s.until { s.activity.page is Page.TemplateEdit }
        s.has("[例如：品保週會: 專案週會]", "討論事項｜表格：議題、說明、結論\n決議｜條列]")
    }
}
