package com.c520.meetingnotes

import android.net.Uri
import android.view.View
import android.widget.TextView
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE_SCREEN)
class SettingsTest {
    private val ai = AiServer(AI_KEY).start()
    private val s = Screen(start())
    private val set = Settings(s.activity)

    @After
    fun stop() = ai.stop()

    @Test
    fun eachProviderChosenShowsWhereToGetItsKey() {
        s.tap("設定")
        s.has("轉文字\nCloudflare\n換一家\n${Provider.CLOUDFLARE.where}\n整理會議記錄\nClaude")
        s.tap("Claude")
        s.has("整理用哪一家？\n[Claude]\n[ChatGPT（OpenAI）]\n[Gemini]\n[Grok（xAI）]\n[Groq]")
        s.tap("Gemini")
        s.tap("Cloudflare")
        s.tap("Gemini")
        // 兩邊同一家只要一把金鑰；不用 Cloudflare 就沒有帳號 ID
        s.has("轉文字\nGemini\n換一家\n${Provider.GEMINI.where}\n整理會議記錄\nGemini\n換一家\n${Provider.GEMINI.where}\n" +
            "金鑰\nGemini 金鑰\n[貼上金鑰: ]\n轉文字模型")
        assertFalse(s.text().contains("帳號 ID"))
    }

    @Test
    fun badAccountIdAndModelNamesAreRefusedWithApisMessage() {
        s.tap("設定")
        s.type("Cloudflare 帳號 ID", "0123-4567")
        s.type("轉文字模型", "whisper large")
        s.type("整理模型", "claude haiku")
        s.has("Cloudflare 帳號 ID 格式不對", "Cloudflare 的模型名稱不對", "Claude 的模型名稱不對")
        assertEquals(listOf("", Provider.CLOUDFLARE.asrModel, Provider.CLAUDE.llmModel),
            listOf(set.cfAccountId, set.asrModel(Provider.CLOUDFLARE), set.llmModel()))
        s.type("Cloudflare 帳號 ID", "0123456789abcdef0123456789ABCDEF")
        assertFalse(s.text().contains("格式不對"))
        assertEquals("0123456789abcdef0123456789ABCDEF", set.cfAccountId)
    }

    @Test
    fun keysAndGlossaryTypedReachTheRequestsAndTheTestShowsTheProvidersError() {
        s.tap("設定")
        s.type("Cloudflare 金鑰", AI_KEY)
        s.type("Cloudflare 帳號 ID", "0123456789abcdef0123456789abcdef")
        s.type("Claude 金鑰", "sk-ant-wrong")
        s.type("專有名詞（一行一個，轉文字和整理時會參考）", "台積電、林主任\n王經理")
        s.tap("測試連線")
        s.until { !s.text().contains("測試中…") }
        s.has("轉文字（Cloudflare）：可以用\n整理（Claude）：Claude 金鑰不對（401），請到設定重新貼上")
        s.type("Claude 金鑰", AI_KEY)
        val m = recordedMeeting(s.activity)
        s.until(20_000) { Store.get(m.id)!!.minutesStatus == "done" }
        val sent = ai.requests.map { it.path + it.json }
        assertTrue(sent.any { "/ai/run/" in it && "會出現的名詞:台積電、林主任、王經理。" in it })
        assertTrue(sent.any { "<glossary>\\n台積電\\n林主任\\n王經理\\n<" in it })
    }

    @Test
    fun aMeetingWaitingForKeysIsTranscribedAndSummedUpOnceTheyAreTypedAndThePageIsLeft() {
        val m = recordedMeeting(s.activity)
        s.until { !Pipeline.busy }
        s.tap("設定")
        s.type("Cloudflare 金鑰", AI_KEY)
        s.type("Cloudflare 帳號 ID", "0123456789abcdef0123456789abcdef")
        s.type("Claude 金鑰", AI_KEY)
        s.back()
        s.until(20_000) { Store.get(m.id)!!.minutesStatus == "done" }
        s.idle()
        s.has("完成")
        assertFalse(s.text().contains("還沒設定"))
    }

    @Test
    fun aboutOpensMailAndAppsPageOrSaysWhereWhenNoAppCan() {
        s.tap("設定")
        s.has("版本 1.0")
        s.tap("寫信給作者")
        val mail = Uri.decode(s.opened().single())
        assertTrue(mail, mail.startsWith("（開啟：android.intent.action.SENDTO mailto:feedback@mail.example?subject=會議記錄意見回饋（1.0）&body="))
        assertTrue(mail, mail.contains("會議記錄 1.0\n手機："))
        s.tap("其他 App")
        assertEquals(listOf("（開啟：android.intent.action.VIEW https://apps.example/）"), s.opened())
        shadowOf(s.activity.application).checkActivities(true)
        s.tap("寫信給作者")
        assertEquals("找不到寄信的 App。請寄信到 feedback@mail.example。", ShadowToast.getTextOfLatestToast())
        s.tap("其他 App")
        assertEquals("找不到瀏覽器。網址：https://apps.example/", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun darkSwitchRedrawsInTheOtherPaletteKeepingWhatWasTyped() {
        fun ink() = ArrayList<View>().also { s.activity.window.decorView.findViewsWithText(it, "設定", View.FIND_VIEWS_WITH_TEXT) }
            .map { (it as TextView).currentTextColor.toLong() and 0xFFFFFF }
        s.tap("設定")
        assertEquals(listOf(0x1C1B19L), ink())
        // 被拒的模型名稱沒存，只在欄位裡
        s.type("轉文字模型", "whisper large")
        s.night(true)
        s.idle()
        assertEquals(listOf(0xECEBE6L), ink())
        s.has("[@cf/openai/whisper-large-v3-turbo: whisper large]", "Cloudflare 的模型名稱不對")
    }
}
