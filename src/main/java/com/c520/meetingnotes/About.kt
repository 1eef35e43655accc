/*
 * Opens a prefilled feedback email or a web page from any Context; mail and web both build an
 * intent and hand it to open, which starts it in a new task and shows the fallback text as a long
 * toast when no app can handle it.
 */
package com.c520.meetingnotes

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast

/**
 * 聯絡建議 + 打開瀏覽器。
 */
object About {
    const val HOME = "https://apps.example/"
    const val CONTACT_TEXT = "有建議、想要的功能，或遇到問題（bug），都歡迎寫信告訴我。"
    const val MORE_TEXT = "作者的其他 App 都放在 AppShelf，歡迎去看看。"
    const val EMAIL = "feedback@mail.example"

    /** 寫信給作者:開郵件 app,自動帶入信箱、主旨、版本裝置資訊。 */
    fun mail(c: Context, app: String, version: String) {
        val body = (
            "（請寫下你的建議；回報問題的話，請說明做了什麼、發生什麼事）\n\n\n\n——\n" +
            "$app $version\n" +
            "手機：${Build.MANUFACTURER} ${Build.MODEL}，Android ${Build.VERSION.RELEASE}\n"
        )
        // The subject and body are each passed through Uri.encode so that spaces, newlines and
        // Chinese text stay intact inside the mailto query.
        val uri = Uri.parse(
            "mailto:$EMAIL" +
                "?subject=" + Uri.encode("${app}意見回饋（$version）") +
                "&body=" + Uri.encode(body)
        )
        open(c, Intent(Intent.ACTION_SENDTO, uri),
            "找不到寄信的 App。請寄信到 $EMAIL。")
    }

    /** 作者其他 App:開首頁。 */
    fun more(c: Context) {
        web(c, HOME)
    }

    fun web(c: Context, url: String) =
        open(c, Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            "找不到瀏覽器。網址：$url")

    private fun open(c: Context, i: Intent, fallback: String) {
        try {
            // The NEW_TASK flag lets a Context that is not an Activity, such as the application
            // context, start the activity.
            c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(c, fallback, Toast.LENGTH_LONG).show()
        }
    }
}
