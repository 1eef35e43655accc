/*
 * Lists the service providers the app can call, with each one's transcription model, summarization
 * model, display label and setup instructions. A null model means the provider is left out of that
 * task. The companion derives one list of providers per task and looks up a provider by its stored
 * id.
 */
package com.c520.meetingnotes

/**
 * 廠商註冊表。asrModel／llmModel 為 null 表示該廠商不提供轉錄／整理。
 */
enum class Provider(
    val id: String,
    val label: String,
    val asrModel: String?,
    val llmModel: String?,
    /** 設定說明。 */
    val where: String,
) {
    /**
     * llmModel is null, so Cloudflare appears in ASR but never in LLM.
     */
    CLOUDFLARE(
        id = "cloudflare", label = "Cloudflare",
        asrModel = "@cf/openai/whisper-large-v3-turbo",
        llmModel = null,
        where = "Cloudflare 儀表板 → Workers AI →「使用 REST API」：複製帳號 ID，再按「建立 Workers AI API 權杖」。每天約 3.5 小時的錄音免費。",
    ),
    /**
     * asrModel is null, so Claude is offered only for summarizing, not transcribing.
     */
    CLAUDE(
        id = "claude", label = "Claude",
        asrModel = null,
        llmModel = "claude-haiku-5-5",
        where = "Claude Console（platform.claude.com）→ API keys → Create key，要先儲值。建議另開一個工作區給這支 App，並設每月花費上限。",
    ),
    OPENAI(
        id = "openai", label = "ChatGPT（OpenAI）",
        asrModel = "gpt-transcribe",
        llmModel = "gpt-6-luna",
        where = "OpenAI Platform（platform.openai.com）→ API keys，要先儲值。ChatGPT Plus 等訂閱不含 API。",
    ),
    GEMINI(
        id = "gemini", label = "Gemini",
        asrModel = "gemini-3.5-transcribe",
        llmModel = "gemini-3.6-flash",
        where = "Google AI Studio（aistudio.google.com）→ Get API key。免費方案可以用，但內容會被 Google 拿去改進產品。",
    ),
    /**
     * The id is "xai" rather than the constant name, so of("grok") returns null.
     */
    GROK(
        id = "xai", label = "Grok（xAI）",
        asrModel = "grok-voice-transcribe-2.0",
        llmModel = "grok-4.7",
        where = "xAI Console（console.x.ai）→ API Keys，要先儲值。",
    ),
    GROQ(
        id = "groq", label = "Groq",
        asrModel = "whisper-large-v3-turbo",
        llmModel = "openai/gpt-oss-120b",
        where = "GroqCloud（console.groq.com）→ API Keys。免費方案可以轉文字；整理較長的會議會超過免費方案每分鐘的用量，要升級付費方案。",
    );

    /**
     * ASR and LLM keep enum declaration order and are computed once, when the companion is
     * initialized.
     */
    companion object {
        /** 可轉錄的廠商。 */
        val ASR = entries.filter { it.asrModel != null }
        /** 可整理的廠商。 */
        val LLM = entries.filter { it.llmModel != null }

        /**
         * Returns the first entry with a matching id. A null or unknown id returns null.
         */
        fun of(id: String?) = entries.find { it.id == id }
    }
}
