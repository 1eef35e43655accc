/*
 * Tests the minutes editor. Typing into each section, adding and deleting rows and topics, find
 * and replace with undo, and the discard prompt all go through the screen. MinutesEdit.clean,
 * count, replace and statusOf are called directly. edit opens a finished meeting's editor and sets
 * s and m for the other helpers, and stored rereads the saved minutes from Store on each access.
 */
package com.c520.meetingnotes

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE_SCREEN)
class MinutesEditTest {
    private lateinit var s: Screen
    private lateinit var m: Meeting

    private fun edit() {
        s = Screen(start())
        m = finishedMeeting()
        s.idle()
        s.tap("預算會議")
        s.tap("編輯")
    }

    /** 畫面上第 [n] 個（0 起）標為 [label] 的欄位。 */
    private fun field(label: String, n: Int): EditText {
        val hits = ArrayList<View>()
        s.activity.window.decorView.findViewsWithText(hits, label, View.FIND_VIEWS_WITH_TEXT)
        return s.activity.findViewById(hits.filter { (it as TextView).text.toString() == label }[n].labelFor)
    }

    private val stored get() = Store.get(m.id)!!.minutes!!

    @Test
    fun editsEverySectionAddsAndDeletesRowsAndSavesCleaned() {
        edit()
        s.type("會議標題", "  預算會議（修訂）  ")
        s.type("這段的內容", " 新摘要 \n")
        s.type("一行一點", "預算維持不變\n\n  報告改週一交 ")
        s.type("地點", "四樓")
        s.tap("新增一列")
        // Index 2 is the row just added after the fixture's two rows.
        field("事項", 2).setText("訂便當")
        field("負責人", 2).setText(" 小陳 ")
        s.tap("刪除第 1 列")
        s.tap("新增主題")
        field("標題", 2).setText("人事")
        s.tap("刪除主題 1")
        s.tap("儲存")
        s.idle()
        assertTrue(stored.editedAt > 0)
        s.has("預算會議（修訂）", "新摘要", "報告改週一交", "四樓", "訂便當", "1. 人事",
            "已人工修改 · " + SimpleDateFormat("M/d HH:mm", Locale.TAIWAN).format(Date(stored.editedAt)))
        assertEquals("預算會議（修訂）", stored.title)
        // Saving trims the title and summary, drops the blank list line, removes table row 1 and
        // topic 1, and keeps the untouched 王經理 beside the new location.
        assertEquals(listOf("新摘要", listOf("預算維持不變", "報告改週一交"), listOf(listOf("人事", "")),
            listOf(listOf("報告第 2 份", "林主任", "12/2"), listOf("訂便當", "小陳", "")), listOf(listOf("四樓", "王經理"))),
            stored.sections.map { when (it.type) { SectionType.TEXT -> it.text; SectionType.LIST -> it.items; else -> it.rows } })
    }

    @Test
    fun findsReplacesDeletesAndUndoes() {
        edit()
        s.type("要找的字", "預算")
        // 預算 appears four times: in the title, the summary, a decision item and a topic title.
        s.has("找到 4 處。", "[全部刪除]")
        s.type("留空就是刪除", "經費")
        s.tap("全部取代")
        s.has("已把「預算」換成「經費」，共 4 處。", "找不到「預算」。", "[會議標題: 經費會議]", "[這段的內容: 討論明年經費與報告期限。]")
        s.tap("復原")
        s.has("[會議標題: 預算會議]", "找到 4 處。")
        s.type("留空就是刪除", "")
        s.tap("全部刪除")
        s.has("已刪除「預算」，共 4 處。", "[會議標題: 會議]")
        // 取代後又改過別處，復原要先問
        s.type("會議標題", "別的")
        // A later edit makes undo ask first; confirming restores the whole state from before the
        // replace, which also undoes that later title change.
        s.tap("復原")
        s.has("復原上一次取代？")
        s.tap("復原")
        s.has("[會議標題: 預算會議]")
        // Nothing was saved, so Store still holds the fixture's minutes.
        assertEquals(m.minutes, stored)
    }

    @Test
    fun cancelAndBackAskOnlyWhenChanged() {
        edit()
        s.tap("‹ 取消")
        assertEquals(MainActivity.Page.Detail(m.id), s.activity.page)
        s.tap("編輯")
        s.type("會議標題", "改過")
        s.tap("‹ 取消")
        s.has("放棄修改？")
        s.tap("取消")
        assertNull(s.dialog)
        s.back()
        s.has("放棄修改？")
        s.tap("放棄修改")
        assertEquals(MainActivity.Page.Detail(m.id), s.activity.page)
        assertEquals("預算會議", stored.title)
    }

    @Test
    fun cleanCollapsesTitleBeforeCuttingAndFitsRowsToColumns() {
        val mi = Minutes("a \n  " + "字".repeat(70), listOf(
            MinuteSection("欄", SectionType.FIELDS, listOf("x", "y"), rows = listOf(listOf(" ", ""), listOf("b", "c"))),
            MinuteSection("表", SectionType.TABLE, listOf("x", "y"), rows = listOf(listOf(" a "), listOf("b", "c", "d"))),
            MinuteSection("無欄", SectionType.TABLE, rows = listOf(listOf("a", "b", "c"))),
            MinuteSection("點", SectionType.LIST, items = listOf("a\n b", " ")),
            MinuteSection("題", SectionType.TOPICS, rows = listOf(listOf("第一\n 題", " 內容 ", "多的"), listOf("", " "))),
        ), "t", "m", 1)
        val c = MinutesEdit.clean(mi)
        // The whitespace run collapses to one space before the cut: "a " plus 58 characters makes
        // the 60 that are kept.
        assertEquals("a " + "字".repeat(58), c.title)
        // Table rows are padded or cut to the column count (" a " becomes a and an empty cell, and
        // d is dropped), a table without columns keeps its cells, the blank topic row goes, its
        // extra cell is cut, and the fields section ends with no rows.
        assertEquals(listOf(emptyList(), listOf(listOf("a", ""), listOf("b", "c")), listOf(listOf("a", "b", "c")),
            emptyList(), listOf(listOf("第一 題", "內容"))), c.sections.map { it.rows })
        // A line break splits a list item in two, and the blank item is dropped.
        assertEquals(listOf("a", "b"), c.sections[3].items)
    }

    @Test
    fun countAndReplaceSkipOverlapsEmptyFindAndHeadings() {
        val mi = Minutes("aaaa", listOf(MinuteSection("aa", SectionType.TABLE, listOf("aa"), rows = listOf(listOf("aaa")))), "", "", 0)
        // Matches don't overlap, and names and column headings are skipped: two in aaaa and one in
        // aaa make three.
        assertEquals(3, MinutesEdit.count(mi, "aa"))
        val (r, n) = MinutesEdit.replace(mi, "aa", "b")
        assertEquals(3, n)
        assertEquals(listOf("bb", "aa", "aa", "ba"), listOf(r.title, r.sections[0].name, r.sections[0].columns[0], r.sections[0].rows[0][0]))
        assertEquals(0, MinutesEdit.count(mi, ""))
        assertEquals(mi to 0, MinutesEdit.replace(mi, "", "x"))
    }

    @Test
    fun statusGoesImportRecordTranscribeSummarizeFailedDoneNone() {
        // Builds a meeting whose chunks carry the given statuses; end 0 means still open, a
        // nonempty from marks an import, and only the label half of statusOf's pair is kept.
        fun st(vararg c: String, end: Long = 1, ms: String = "done", from: String = "") =
            statusOf(Meeting("x", 0, end, c.mapIndexed { i, v -> Chunk(i, "", 0, 0, v) }, minutesStatus = ms, importedFrom = from)).first
        // Cases in order: open import, open recording, three chunks with one pending, a failed
        // chunk while minutes are pending, a failed chunk after minutes, failed minutes, all done,
        // and no minutes made.
        assertEquals(listOf("匯入中", "錄音中", "轉文字 2/3", "整理中", "需要處理", "需要處理", "完成", "未整理"), listOf(
            st("pending", end = 0, from = "a.m4a"), st("pending", end = 0, ms = "pending"), st("done", "failed", "pending", ms = "pending"),
            st("failed", ms = "pending"), st("failed"), st(ms = "failed"), st(), st(ms = "none")))
    }
}
