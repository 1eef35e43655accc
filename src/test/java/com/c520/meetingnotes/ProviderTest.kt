/*
 * Runs recorded meetings through each pairing of speech and minutes providers against AiServer and
 * checks the resulting transcript, minutes and requests. It also covers a wrong key, repeated
 * server errors, a fatal error, the settings page's connection test and template conversion. use
 * picks the providers and gives every provider the same key, and then recordedMeeting starts the
 * pipeline.
 */
package com.c520.meetingnotes

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE_SCREEN)
class ProviderTest {
    private val ai = AiServer(AI_KEY).start()
    private val screen = Screen(start())
    private val s = Settings(screen.activity)

    @After
    fun stop() = ai.stop()

    private fun use(asr: Provider, llm: Provider, key: String = AI_KEY) {
        s.asrProvider = asr
        s.llmProvider = llm
        Provider.entries.forEach { s.setKey(it, key) }
        s.cfAccountId = "0123456789abcdef0123456789abcdef"
        s.glossary = "台積電"
    }

    private fun recorded() = recordedMeeting(screen.activity)

    @Test
    fun everyWireFormatTranscribesAndWritesMinutes() {
        // 三種轉文字格式與四種整理格式
        listOf(Provider.OPENAI to Provider.CLAUDE, Provider.CLOUDFLARE to Provider.GROK,
            Provider.GEMINI to Provider.GEMINI, Provider.GROQ to Provider.GROQ).forEach { (asr, llm) ->
            use(asr, llm)
            val id = recorded().id
            screen.until(20_000) { Store.get(id)!!.minutesStatus == "done" }
            val m = Store.get(id)!!
            // 簡體的「录音长…听到…声音」轉成繁體，清理成全形標點
            assertTrue(m.chunks[0].text, m.chunks[0].text.startsWith("錄音長 2.5 秒，聽到 1 段聲音。第 1 段從 1.0 秒到 2.0 秒，"))
            // The glossary term set by use shows up in the transcript.
            assertTrue(m.chunks[0].text, m.chunks[0].text.contains("提到台積電"))
            // Once transcribed, the chunk is stored as m4a.
            assertEquals("chunk_000.m4a", m.chunks[0].file)
            assertEquals("錄音長 2.5 秒，聽到 1 段聲音", m.minutes!!.title)
            assertEquals(s.llmModel(llm), m.minutes!!.model)
            assertTrue(m.minutes!!.sections.isNotEmpty())
            // The \\n matches a JSON-escaped newline, because the request body is checked as
            // serialized JSON text.
            assertTrue(ai.requests.any { r -> r.json?.toString().orEmpty().contains("<glossary>\\n台積電") })
        }
    }

    @Test
    fun wrongKeyWaitsWithTheProviderNamed() {
        use(Provider.GROQ, Provider.GROQ, "gsk-wrong")
        val id = recorded().id
        // A 401 doesn't fail the chunk: the pipeline stops with a blocked message naming Groq and
        // leaves the chunk pending.
        screen.until { ai.requests.isNotEmpty() && !Pipeline.busy }
        assertEquals("Groq 金鑰不對（401），請到設定重新貼上", Pipeline.blocked)
        assertEquals("pending", Store.get(id)!!.chunks[0].status)
    }

    @Test
    fun retryableErrorsAreRetriedThenTheChunkFails() {
        use(Provider.OPENAI, Provider.CLAUDE)
        // Six 500 answers in a row: the backoff makes the first retry, the four manual kicks make
        // the next ones, and the chunk turns failed after the sixth.
        ai.failNext(500, 6)
        val id = recorded().id
        screen.until(10_000) { ai.requests.size == 2 }   // 第一次退避 5 秒後自己重試
        for (n in 2..5) {
            screen.until { ai.requests.size == n }
            assertEquals("pending", Store.get(id)!!.chunks[0].status)
            Pipeline.kick(screen.activity)   // 不等退避，直接再跑一輪
        }
        screen.until { Store.get(id)!!.chunks[0].status == "failed" }
        assertEquals("多次重試仍失敗：ChatGPT（OpenAI） 發生錯誤（500）：The server had an error", Store.get(id)!!.chunks[0].error)
    }

    @Test
    fun fatalErrorMarksTheWorkFailedWithItsMessage() {
        use(Provider.GROQ, Provider.CLAUDE)
        ai.failNext(400, 1, "file is not audio")
        val id = recorded().id
        // A 400 is not retried, because a second request would have succeeded; the chunk keeps the
        // server's message.
        screen.until { Store.get(id)!!.minutesStatus != "pending" }
        val m = Store.get(id)!!
        assertEquals("Groq 發生錯誤（400）：file is not audio", m.chunks[0].error)
        // 沒有轉出文字就不整理
        assertEquals("沒有轉出任何文字，無法整理會議記錄", m.minutesError)
        // No request path ends in /messages, so no minutes request was sent.
        assertFalse(ai.requests.any { it.path.endsWith("/messages") })
    }

    @Test
    fun connectionTestOnTheSettingsPagePasses() {
        // Keys start empty and are typed on the settings page before the test runs.
        use(Provider.CLOUDFLARE, Provider.OPENAI, "")
        screen.tap("設定")
        screen.type("Cloudflare 金鑰", AI_KEY)
        screen.type("ChatGPT（OpenAI） 金鑰", AI_KEY)
        screen.tap("測試連線")
        screen.until { screen.text().contains("整理（") && !screen.text().contains("測試中…") }
        assertTrue(screen.text(), screen.text().contains("轉文字（Cloudflare）：可以用\n整理（ChatGPT（OpenAI））：可以用"))
    }

    @Test
    fun aDocumentIsConvertedToATemplate() {
        use(Provider.GROQ, Provider.GEMINI)
        // The name comes from the document's first line, and the row split by ｜ becomes a
        // three-column table.
        val t = Api.convertTemplate(s, "專案週會\n會議名稱：\n日期：\n討論事項\n議題｜說明｜結論\n決議\n1. 第一項")
        assertEquals("專案週會", t.name)
        val sections = Templates.parse(t.spec).sections
        assertTrue(t.spec, sections.any { it.type == SectionType.TABLE && it.columns == listOf("議題", "說明", "結論") })
        assertTrue(t.spec, sections.any { it.type == SectionType.FIELDS })
    }
}
