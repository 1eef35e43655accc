/*
 * Drives the meeting detail page on a Robolectric phone screen. Each test opens a finished meeting
 * from the fixtures, sometimes altered first, then taps tabs, playback controls and action
 * buttons. It checks both the visible text and what Store holds afterwards. Playback tests advance
 * virtual time with pass, and every test sets the shared field s before using it.
 */
package com.c520.meetingnotes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE_SCREEN)
class DetailTest {
    private lateinit var s: Screen

    /** 開 app，打開一場整理好的會議（先照 [tweak] 改）。 */
    private fun open(tweak: (Meeting) -> Meeting = { it }): Meeting {
        s = Screen(start())
        val m = Store.update(finishedMeeting().id, tweak)!!
        s.idle()
        s.tap("預算會議")
        return m
    }

    /**
     * Marks the chunk with index 1 failed with a timeout error and leaves the first chunk done.
     */
    private fun failedSecond(m: Meeting) = m.copy(chunks = m.chunks.map { if (it.index == 1) it.copy(status = "failed", error = "逾時") else it })

    @Test
    fun minutesTabShowsEverySectionTypeAndTranscriptTabTheTimedLines() {
        // Adds a table row whose only non-blank cell is its task, plus a second fields row; the
        // check below expects the task alone, the 記錄 value, no line for the blank 主席 value and
        // nothing from the X, Y, Z row.
        open { m -> m.copy(minutes = m.minutes!!.let { mi -> mi.copy(sections = mi.sections.map {
            when (it.type) {
                SectionType.TABLE -> it.copy(rows = it.rows + listOf(listOf("訂會議室", " ", "")))
                SectionType.FIELDS -> it.copy(columns = it.columns + "記錄", rows = listOf(listOf("三樓會議室", "", "陳"), listOf("X", "Y", "Z")))
                else -> it
            }
        }) }) }
        s.has("摘要\n討論明年預算與報告期限。\n決議事項\n1.\n預算維持不變\n2.\n報告下週五交\n" +
            "討論事項\n1. 預算\n大致同意\n・人事費不變\n待辦事項\n報告第 1 份\n負責人：林主任\n期限：12/1\n" +
            "報告第 2 份\n負責人：林主任\n期限：12/2\n訂會議室\n會議資訊\n地點\n三樓會議室\n記錄\n陳\n" +
            "依「預設」範本 · 由 Claude Haiku 5.5 整理 · ")
        s.tap("逐字稿")
        s.has("00:00\n今天討論明年的預算。\n00:02\n下週五前交出報告。\n")
        assertFalse(s.text().contains("摘要"))
    }

    @Test
    fun playsPausesAndPlaysFromATappedLineWhichLightsUp() {
        open()
        s.tap("逐字稿")
        s.tap("播放")
        s.has("[暫停]")
        // Starting at 0 ms, 1600 ms of playback shows as 00:01 of the 4-second total.
        s.pass(1600)
        s.has("00:01 / 00:04")
        s.tap("暫停")
        s.has("[播放]")
        val v = s.activity.playerViews!!
        // The second line starts at 2000 ms, so tapping it jumps there, lights only row 1 and puts
        // the seek bar at 2.
        s.tap("下週五前交出報告。")
        s.pass(600)
        assertTrue(s.activity.player.playing)
        assertEquals(listOf(false, true), listOf(0, 1).map { v.rows.getValue(it).isActivated })
        assertEquals(2, v.seek.progress)
        // 播完最後一段就停，回到開頭
        s.pass(2000)
        // After the last line's two seconds play out, the player stops and resets to 00:00 with no
        // row lit.
        s.has("[播放]", "00:00 / 00:04")
        assertFalse(v.rows.getValue(1).isActivated)
    }

    @Test
    fun aPageShorterThanTheScreenGivesItsPlayerAndTabsTheirHeight() {
        open()
        s.tap("逐字稿")
        s.idle()
        val root = s.activity.window.decorView
        assertTrue(s.activity.playerViews!!.seek.height > 0)
        listOf("播放", "會議記錄", "逐字稿").forEach { label ->
            val found = ArrayList<android.view.View>().also { root.findViewsWithText(it, label, android.view.View.FIND_VIEWS_WITH_TEXT) }
            assertTrue(label, found.isNotEmpty() && found.all { it.height > 0 })
        }
    }

    @Test
    fun playsAChunkThatWasCompressedAfterThePageOpened() {
        // The meeting is recorded before any key is set, so the page opens on an untranscribed
        // chunk; setting the keys and kicking the pipeline then let it finish.
        val ai = AiServer(AI_KEY).start()
        s = Screen(start())
        val m = recordedMeeting(s.activity)
        s.idle()
        s.tap(m.title)
        s.has("[播放]")
        // 金鑰設好後才轉文字：這段先壓成 m4a、刪掉 wav，頁面這時開著
        s.keys()
        Pipeline.kick(s.activity)
        s.until { Store.get(m.id)!!.chunks.single().status == "done" }
        s.tap("播放")
        s.pass(600)
        ai.stop()
        assertTrue(s.activity.player.playing)
        assertTrue(s.activity.player.positionMs > 0)
    }

    @Test
    fun regeneratesAtOnceWithOneTemplateElseAsksAndConfirmsWhenEdited() {
        val m = open()
        s.tap("重新產生會議記錄")
        // With only the default template and unedited minutes, regenerating starts at once: no
        // dialog appears, and the status is already pending.
        assertNull(s.dialog)
        assertEquals("pending", Store.get(m.id)!!.minutesStatus)
        s.idle()
        s.has("AI 整理中…")

        Settings(s.activity).templates = listOf(Templates.DEFAULT, Template("週會", "摘要｜段落"))
        // Sets the status back to done, because the first regenerate left it pending; a nonzero
        // editedAt marks the minutes edited, which brings a confirmation before the template
        // choice.
        Store.update(m.id) { it.copy(minutesStatus = "done", minutes = it.minutes!!.copy(editedAt = 1)) }
        s.idle()
        s.tap("重新產生會議記錄")
        s.has("重新產生會議記錄？")
        s.tap("重新產生")
        s.has("用哪個範本重新產生？\n[一般會議]\n[週會]")
        s.tap("週會")
        assertEquals("pending" to "週會", Store.get(m.id)!!.let { it.minutesStatus to it.templateName })
    }

    @Test
    fun retriesFailedChunks() {
        val m = open(::failedSecond)
        s.tap("逐字稿")
        s.has("轉文字失敗：逾時")
        // The button label counts the failed chunks, and retrying puts chunk 1 back to pending.
        s.tap("重試轉文字失敗的 1 段")
        assertEquals("pending", Store.get(m.id)!!.chunks[1].status)
        s.idle()
        s.has("轉文字中…")
    }

    @Test
    fun deletingTheAudioKeepsTheText() {
        val m = open(::failedSecond)
        s.tap("刪除錄音檔、保留文字（${sizeText(Store.audioBytes(m.id))}）")
        s.tap("刪除錄音檔")
        s.idle()
        assertTrue(Store.dir(m.id).list()!!.none { it.startsWith("chunk_") })
        // With the audio gone, no play, retry or delete-audio control may remain, while the
        // minutes and the transcript text stay.
        assertFalse(s.text(), Regex("播放|重試|刪除錄音檔").containsMatchIn(s.text()))
        s.has("討論明年預算與報告期限。")
        s.tap("逐字稿")
        s.has("今天討論明年的預算。", "有 1 段沒轉成功，錄音檔已刪除，無法重試。")
    }

    @Test
    fun deletingTheMeetingGoesHome() {
        val m = open()
        s.tap("刪除這場會議")
        s.has("刪除這場會議？")
        s.tap("刪除")
        s.idle()
        assertEquals(MainActivity.Page.Home, s.activity.page)
        assertNull(Store.get(m.id))
        assertFalse(Store.dir(m.id).exists())
        s.has("還沒有會議，按上面的按鈕錄第一場。")
    }

    @Test
    fun backKeyGoesHomeAndStopsPlaying() {
        open()
        s.tap("播放")
        s.back()
        assertEquals(MainActivity.Page.Home, s.activity.page)
        assertFalse(s.activity.player.playing)
    }
}
