/*
 * Checks Api.cleanTranscript against pairs of raw and expected text: half-width punctuation
 * between Chinese becomes full-width, stray spaces, replacement characters and Hangul go, and
 * repeats and stock sign-off clauses are dropped.
 */
package com.c520.meetingnotes

import org.junit.Assert.assertEquals
import org.junit.Test

class CleanTest {
    /**
     * Passes the raw text as the assertion message, so a failure names the case that broke.
     */
    private fun clean(vararg cases: Pair<String, String>) = cases.forEach { (raw, want) -> assertEquals(raw, want, Api.cleanTranscript(raw)) }

    @Test
    fun punctuationSpacingAndBrokenCharactersAreFixed() = clean(
        "今天开会, 讨论预算? 好的!" to "今天开会，讨论预算？好的！",
        "我们 讨论 一下.然后结束" to "我们讨论一下。然后结束",
        "\uFFFD好的，，，我们开始。" to "好的，我们开始。",
        "안녕하세요大家好" to "大家好",
        "好的，。下一个" to "好的。下一个",
        // 數字、英文之間的半形標點不動
        "预算是3.5万, OK? Hello, world. 没问题: 就这样" to "预算是3.5万，OK? Hello, world. 没问题：就这样",
    )

    @Test
    fun repeatsAndHallucinatedClausesAreDropped() = clean(
        "大家好。大家好。大家好。" to "大家好。",
        "下次再说，下次再说，下次再说。" to "下次再说。",
        "第一项，第二项，第一项，第二项，第三项。" to "第一项，第二项，第三项。",
        "A。B。A。C。A。" to "A。B。A。C。",
        "好，谢谢观看，请订阅。重点是预算。" to "好。重点是预算。",
        "字幕由Amara.org社区提供" to "",
    )
}
