package com.c520.meetingnotes

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE_SCREEN)
class StartTest {
    @Test
    fun startsOnHomeWithRecordButtonAndEmptyHistory() {
        val s = Screen(start())
        assertEquals(MainActivity.Page.Home, s.activity.page)
        val t = s.text()
        assertTrue(t, t.contains("[開始錄音]"))
        assertTrue(t, t.contains("歷史紀錄\n還沒有會議，按上面的按鈕錄第一場。"))
    }

    @Test
    fun settingsTypedAreThereAfterRestart() {
        val first = Screen(start())
        first.tap("設定")
        first.tap("Cloudflare")
        first.tap("Groq")
        first.type("Groq 金鑰", "gsk-123")
        first.type("Claude 金鑰", "sk-ant-9")
        first.type("轉文字模型", "whisper-large-v3")
        first.type("專有名詞（一行一個，轉文字和整理時會參考）", "台積電\n林主任")
        first.app.pause().stop().destroy()

        val again = Screen(start())
        again.tap("設定")
        val t = again.text()
        assertTrue(t, t.contains("轉文字\nGroq"))
        listOf("gsk-123", "sk-ant-9", "whisper-large-v3", "台積電\n林主任").forEach { assertTrue(t, t.contains(": $it]")) }
        assertEquals(listOf("台積電", "林主任"), Settings(again.activity).glossaryTerms())
    }
}
